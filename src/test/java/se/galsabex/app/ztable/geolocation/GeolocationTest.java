/*
 * Runs rides through the Geolocation plugin as the web side and Android would. A start call is
 * posted, the started foreground service is built and its start command run by hand, and fixes are
 * fed straight into the service's location callback. Each test checks what the page hears
 * alongside what lands in the storage file and, for live tracking, what a loopback server
 * receives.
 */
package se.galsabex.app.ztable.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import livetracking.LiveTrackingServer;
import se.galsabex.app.ztable.R;
import se.galsabex.app.ztable.WebSide;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
  private WebSide app;
  private GeolocationService service;
  private File storageFile;

  @Before
  public void newAppStart() throws Exception {
    // The storage singleton outlives a test; the app's next start loads it anew.
    Field instance = GeolocationStorage.class.getDeclaredField("_instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // The storage reads and writes this file under the cache dir that the plugin hands it at load.
    storageFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tracking.json");
  }

  /** Calls start and runs the service as Android runs it. */
  private JSONObject start(String options) throws Exception {
    String callbackId = app.post("Geolocation", "start", options);
    Intent intent = null;
    // The start intent appears only once the bridge has run the call, so it is polled every 10 ms,
    // up to 1000 times.
    for (int i = 0; i < 1000 && intent == null; i++) {
      Thread.sleep(10);
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
    // Robolectric only records started services, so create and startCommand with start id 1 are
    // what run the service's onStartCommand, which answers the pending start call.
    service = Robolectric.buildService(GeolocationService.class, intent).create().startCommand(0, 1).get();
    return app.answer(callbackId);
  }

  private static void fix(double lat, double lng) {
    android.location.Location location = new android.location.Location("fused");
    location.setLatitude(lat);
    location.setLongitude(lng);
    // Calls the service's static location callback directly, with a result holding one fix, as a
    // location update would arrive.
    GeolocationService.onLocationReceived.onLocationResult(LocationResult.create(List.of(location)));
  }

  @Test
  public void tracksARideFromStartToStop() throws Exception {
    app = new WebSide();
    String listener = app.post("Geolocation", "addListener", "{\"eventName\":\"distance\"}");
    JSONObject started = start("{\"horseId\":7,\"distanceUnit\":0}");
    assertTrue(started.getBoolean("authorized"));
    assertEquals(3, started.getInt("status"));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("RIDELY_TRACKING", notification.getChannelId());
    assertEquals(R.drawable.ic_ridely_logo_small, notification.getSmallIcon().getResId());
    // Started again without a new call: the ride goes on, and a killed service is not recreated.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));

    fix(59.0, 18.0);
    assertEquals(0, app.answer(listener).getDouble("distance"), 0);
    fix(59.01, 18.0);
    // A 0.01° step north, about 1112 m on the ground, is reported as exactly 1.11, so distances
    // arrive rounded to two decimals.
    assertEquals(1.11, app.answer(listener).getDouble("distance"), 0);
    fix(59.01, 18.0);
    // A fix at the same spot as the last one is not stored: four fixes leave three positions in
    // the file, and the next event is 2.22.
    fix(59.02, 18.0);
    assertEquals(2.22, app.answer(listener).getDouble("distance"), 0);
    assertEquals(3, new JSONArray(Files.readString(storageFile.toPath())).getJSONObject(0).getJSONArray("positions").length());

    // stop answers with the finished session as a JSON string, holding the horseId given at start.
    JSONObject session = new JSONObject(app.call("Geolocation", "stop", "{}").getString("result"));
    assertEquals(3, session.getJSONArray("positions").length());
    assertEquals(7, session.getInt("horseId"));
    assertEquals(LocationState.CompletedNotSynced, GeolocationStorage.getInstance().get()[0].state);
    assertEquals(0, app.answer(listener).length());

    JSONArray stored = new JSONArray(app.call("Geolocation", "getLocations", "{}").getString("result"));
    assertEquals(session.getString("id"), stored.getJSONObject(0).getString("id"));
    app.call("Geolocation", "deleteLocation", "{\"id\":\"" + session.getString("id") + "\"}");
    assertEquals("[]", app.call("Geolocation", "getLocations", "{}").getString("result"));
  }

  @Test
  public void sendsLivePointsOnlyWithATokenAndResumesAStoredSession() throws Exception {
    LiveTrackingServer server = new LiveTrackingServer(0);
    app = new WebSide();
    String listener = app.post("Geolocation", "addListener", "{\"eventName\":\"distance\"}");
    String live = ",\"liveTrackingUrl\":\"" + server.url() + "\"";
    start("{\"horseId\":7,\"distanceUnit\":1,\"liveTrackingId\":\"live-1\"" + live + "}");
    fix(59.0, 18.0);
    app.answer(listener);
    fix(59.01, 18.0);
    // With distanceUnit 1, the same 0.01° step that gave 1.11 above is reported as 0.69.
    assertEquals(0.69, app.answer(listener).getDouble("distance"), 0);
    String id = new JSONObject(app.call("Geolocation", "stop", "{}").getString("result")).getString("id");

    // Resuming by the stored id keeps appending to that session, so it ends with 4 positions, two
    // from each start.
    JSONObject resumed = start("{\"horseId\":7,\"distanceUnit\":1,\"token\":\"secret\",\"resumeLocationId\":\"" + id + "\"" + live + "}");
    assertEquals(id, resumed.getString("locationId"));
    fix(59.02, 18.0);
    fix(59.03, 18.0);
    // Posts go out on LiveTrackingService's sender thread, so the server's list is polled for up
    // to about 10 s.
    for (int i = 0; i < 1000 && server.received.size() < 2; i++) {
      Thread.sleep(10);
    }
    // Only the resumed start's two fixes arrive, and in order. The first start carried no token.
    // Each post has the new token, and each has live-1 although the second start gave no
    // liveTrackingId.
    assertEquals(2, server.received.size());
    for (int i = 0; i < 2; i++) {
      JSONObject body = new JSONObject(server.received.get(i)[1]);
      assertEquals("Bearer secret", server.received.get(i)[0]);
      assertEquals("live-1", body.getString("liveTrackingId"));
      assertEquals(59.02 + i / 100.0, body.getDouble("lat"), 1e-9);
    }
    assertEquals(4, GeolocationStorage.getInstance().get()[0].positions.size());
    app.call("Geolocation", "stop", "{}");
    server.stop();
  }

  @Test
  public void malformedStorageStartsEmptyAndIsOverwritten() throws Exception {
    Files.writeString(storageFile.toPath(), "{not json");
    app = new WebSide();
    // The unreadable file loads as no sessions, and the call is still answered.
    assertEquals("[]", app.call("Geolocation", "getLocations", "{}").getString("result"));
    start("{\"horseId\":7,\"distanceUnit\":0}");
    fix(59.0, 18.0);
    // The first stored position rewrites the file as a valid array holding one session.
    assertEquals(1, new JSONArray(Files.readString(storageFile.toPath())).length());
    app.call("Geolocation", "stop", "{}");
  }
}
