package se.galsabex.app.ztable.geolocation;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.gson.Gson;

/**
 * Ride tracking for the web side: GeolocationService tracks in the foreground, and
 * GeolocationStorage keeps the sessions.
 */
@CapacitorPlugin(name = "Geolocation")
public class GeolocationPlugin extends Plugin {

  @Override
  public void load() {
    GeolocationStorage.CacheDir = getContext().getCacheDir();
  }

  /**
   * The service's onStartCommand resolves the call.
   */
  @PluginMethod()
  public void start(PluginCall call) {
    GeolocationService.InitCall = call;
    getContext().startForegroundService(new Intent(getContext(), GeolocationService.class));
  }

  /**
   * The listener gets {distance} on each new point, and a final empty resolve at stop.
   */
  @Override
  @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
  public void addListener(PluginCall call) {
    call.setKeepAlive(true);
    GeolocationService.addListener(call);
  }

  @PluginMethod()
  public void stop(PluginCall call) {
    GeolocationService.stop(call);
    getContext().stopService(new Intent(getContext(), GeolocationService.class));
  }

  @PluginMethod()
  public void getLocations(PluginCall call) {
    JSObject result = new JSObject();
    result.put("result", new Gson().toJson(GeolocationStorage.getInstance().get()));
    call.resolve(result);
  }

  @PluginMethod()
  public void deleteLocation(PluginCall call) {
    GeolocationStorage.getInstance().delete(call.getString("id"));
    call.resolve();
  }
}
