/*
 * Foreground service that records a ride from fused location updates and reports the running
 * distance. InitCall must hold the start call before the service starts; onStartCommand shows the
 * ongoing notification and calls start, which builds or resumes the current ride and requests
 * updates. Each new fix reaches onLocationReceived, which appends it, saves the ride through
 * GeolocationStorage, forwards it to live tracking when that is configured and resolves every
 * listener with the distance. stop removes the updates, marks the ride completed but unsynced,
 * saves it and releases the listeners. All ride state is held in static fields, so only one ride
 * is tracked at a time.
 */
package se.galsabex.app.ztable.geolocation;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import se.galsabex.app.ztable.MainActivity;
import se.galsabex.app.ztable.R;

public class GeolocationService extends Service {

  /**
   * Getting the storage singleton loads tracking.json on first use, so GeolocationStorage.CacheDir
   * must already be set.
   */
  public GeolocationService() {
    _storage = GeolocationStorage.getInstance();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The channel must exist before startForeground posts the notification on it, here with
    // notification id 1.
    createNotificationChannel();
    Notification notification = getNotification();
    startForeground(1, notification);
    // If InitCall is empty, start returns at once and the service stays in the foreground without
    // tracking.
    GeolocationService.start(getApplicationContext());
    // Not recreated when killed: a new process holds no InitCall, CacheDir or ride to go on with.
    return START_NOT_STICKY;
  }

  /**
   * The same id serves for the channel and for the notification builder.
   */
  private String CHANNEL_ID = "RIDELY_TRACKING";

  private static double _earthRadius = 6371000; // meters
  private static GeolocationService _instance;
  /**
   * The ride being recorded. It is null before start and after stop, which makes location
   * callbacks return early.
   */
  private static Location _location;
  private static FusedLocationProviderClient _fusedLocationProviderClient;
  private static LocationRequest _locationRequest;
  /**
   * DistanceUnit code set by start, which chooses kilometers or miles in computeDistance.
   */
  private static int _unit;
  private static GeolocationStorage _storage;
  private static LiveTrackingService _liveTrackingService;
  /**
   * These calls are resolved with the distance on every new point until stop releases them.
   */
  private static ArrayList<PluginCall> _listeners = new ArrayList<PluginCall>();
  /**
   * Sums haversine distances between consecutive points. For example, two points 0.01° of latitude
   * apart give c ≈ 0.000174533 rad, or 1111.95 m, which is returned as 1.11 km or as 0.69 in
   * miles.
   */
  private static Double computeDistance()
  {
    // No distance exists with fewer than two points.
    if (_location == null || _location.positions == null || _location.positions.size() < 2) {
      return 0.0;
    }
    double total = 0;
    for (int i = 0; i < _location.positions.size() - 1; i++) {
      double dLat = GeolocationService.deg2rad(_location.positions.get(i + 1).lat-_location.positions.get(i).lat);
      double dLon = GeolocationService.deg2rad(_location.positions.get(i + 1).lng-_location.positions.get(i).lng);
      double a =
          sin(dLat/2) * sin(dLat/2) +
              cos(GeolocationService.deg2rad(_location.positions.get(i).lat)) * cos(GeolocationService.deg2rad(_location.positions.get(i + 1).lat)) *
                  sin(dLon/2) * sin(dLon/2)
          ;
      double c = 2 * atan2(sqrt(a), sqrt(1-a));
      total += _earthRadius * c;
    }

    // Meters times the km-to-mile factor, divided by 1000 below, gives miles: 1111.95 m becomes
    // 690.93 and then 0.69.
    if (_unit == DistanceUnit.MPH) {
      // m to mi
      total = total * DistanceUnit.MileMultiplier;
    }
    // round to 2 decimals and convert from m to km
    double d = total / 1000;
    // Scales by 100, rounds to a whole number and scales back: 1.11195 becomes 111, then 1.11.
    d = Math.round(d * 100);
    return d / 100;
  }
  private static double deg2rad(double deg) {
    return deg * (Math.PI/180);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Must be set before start runs. start clears it once the call is resolved, and does nothing
   * without it.
   */
  public static PluginCall InitCall = null;

  /**
   * Listeners are kept until stop and receive a resolve for every new point.
   */
  public static void addListener(PluginCall call)
  {
    _listeners.add(call);
  }
  /**
   * Reads the start options from InitCall, sets up the ride and the location updates, and resolves
   * that call from the try block or from its catch.
   */
  public static void start(Context context) {
    PluginCall call = InitCall;
    if (call == null) return;
    String liveTrackingId = call.getString("liveTrackingId");
    String token = call.getString("token");
    // getInt returns an Integer that is unboxed here, so the call must contain distanceUnit.
    _unit = call.getInt("distanceUnit");
    Integer horseId = call.getInt("horseId");
    String liveTrackingUrl = call.getString("liveTrackingUrl");
    String resumeLocationId = call.getString("resumeLocationId");

    // On resume, the stored ride with that id becomes current, and its own live tracking id
    // replaces the call's. With no match, a ride left from an earlier start is kept; otherwise a
    // new one is made below.
    if (resumeLocationId != null && resumeLocationId.length() > 0) {
      for (Location location : GeolocationStorage.getInstance().get()) {
        if (location.id.toString().equals(resumeLocationId)) {
          _location = location;
          liveTrackingId = _location.liveTrackingId;
          break;
        }
      }
    }

    if (_location == null) {
      _location = new Location();
      _location.horseId = horseId;
      _location.liveTrackingId = liveTrackingId;
    }
    // The state is set in memory only and is written to file at the next save, either at the first
    // new point or at stop.
    _location.state = LocationState.Active;

    JSObject result = new JSObject();
    try {
      // Built once and reused: updates come every 5000 ms, no faster than 1000 ms apart, at high
      // accuracy.
      if (_locationRequest == null) {
        GeolocationService._locationRequest = new LocationRequest.Builder(5000)
            .setMinUpdateIntervalMillis(1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).build();
      }
      if (_fusedLocationProviderClient == null) {
        GeolocationService._fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
      }
      // Live tracking runs only when the id, URL and token are all non-empty; otherwise any
      // earlier instance is dropped.
      if (liveTrackingId != null && liveTrackingId.length() > 0
          && liveTrackingUrl != null && liveTrackingUrl.length() > 0
          && token != null && token.length() > 0) {
        _liveTrackingService = new LiveTrackingService(liveTrackingUrl, token, liveTrackingId);
      }
      else {
        _liveTrackingService = null;
      }
      // Looper.myLooper delivers callbacks on the calling thread, which from onStartCommand is the
      // main thread.
      _fusedLocationProviderClient.requestLocationUpdates(_locationRequest, onLocationReceived, Looper.myLooper());
      result.put("authorized", true);
      result.put("status", TrackingState.Active);
      // Echoes the resume id, so a new ride reports null here rather than its generated id.
      result.put("locationId", resumeLocationId);
      call.resolve(result);
      InitCall = null;
    }
    catch(Exception e){
      result.put("authorized", false);
      result.put("status", TrackingState.Stopped);
      call.resolve(result);
      InitCall = null;
    }
  }

  /**
   * Must follow start, since it uses the location client and the current ride.
   */
  public static void stop(PluginCall call) {
    _fusedLocationProviderClient.removeLocationUpdates(onLocationReceived);
    JSObject result = new JSObject();
    try {
      // The caller gets the full ride as JSON, or the string "[]" if serialization throws.
      result.put("result", _location.serializeToJSON());
    }
    catch (Exception e)
    {
      result.put("result", "[]");
    }
    // The state is set before saving so the stored copy reads CompletedNotSynced, and clearing
    // _location makes any late callback return.
    _location.state = LocationState.CompletedNotSynced;
    _storage.save(_location);
    _location = null;

    // Listeners get a final empty resolve, are released from keep-alive and dropped.
    for (PluginCall listener : _listeners) {
      listener.setKeepAlive(false);
      listener.resolve();
    }
    _listeners.clear();
    call.resolve(result);
  }

  /**
   * Each update batch is handled using only its last fix.
   */
  public static LocationCallback onLocationReceived = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      super.onLocationResult(locationResult);
      android.location.Location loc = locationResult.getLastLocation();
      if (_location == null) return;
      if (_location.positions.size() > 0) {
        LocationPosition last = _location.positions.get(_location.positions.size() - 1);
        // A fix at exactly the last stored coordinates is dropped, so a stationary device adds no
        // points.
        if (last.lat == loc.getLatitude() && last.lng == loc.getLongitude()) {
          return;
        }
      }
      LocationPosition locationPosition =
          new LocationPosition(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getSpeed());
      _location.positions.add(locationPosition);
      // Saving rewrites the whole stored list to file on every point.
      _storage.save(_location);

      if (_liveTrackingService != null) {
        _liveTrackingService.addLocation(locationPosition);
      }

      if (_listeners == null || _listeners.size() == 0) return;
      // The distance is recomputed over all points each time, and only when there are listeners.
      Double distance = GeolocationService.computeDistance();
      JSObject result = new JSObject();
      result.put("distance", distance);
      for (PluginCall listener : _listeners) {
        listener.resolve(result);
      }
    }
  };

  /**
   * A high-importance channel for the tracking notification, which must exist before posting on
   * API 26 and above.
   */
  private void createNotificationChannel() {
    NotificationChannel serviceChannel = new NotificationChannel(
        CHANNEL_ID,
        "Location Service Channel",
        NotificationManager.IMPORTANCE_HIGH
    );
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(serviceChannel);
  }

  private Notification getNotification() {
    Intent notificationIntent = new Intent(this, MainActivity.class);
    // Tapping the notification opens MainActivity. PendingIntents need a mutability flag from API
    // 31 onward.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(this,
            0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Ridely Tracker")
      .setContentText("Tracking you ride")
      .setSmallIcon(R.drawable.ic_ridely_logo_small)
      .setContentIntent(pendingIntent)
      .setOngoing(true);

    // Shows the notification at once instead of letting the system delay it.
    notification.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

    return notification.build();
  }
}
