package se.galsabex.app.ztable.geolocation;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts each new position of a live-tracked ride, with its liveTrackingId, to the live-tracking
 * server.
 */
public class LiveTrackingService {

  // The location callback runs on the main looper, so posts go out on a thread of their own.
  private static final ExecutorService _sender = Executors.newSingleThreadExecutor();

  private final String _liveTrackingUrl;
  private final String _token;
  private final String _liveTrackingId;

  public LiveTrackingService(String liveTrackingUrl, String token, String liveTrackingId) {
    _liveTrackingUrl = liveTrackingUrl;
    _token = token;
    _liveTrackingId = liveTrackingId;
  }

  public void addLocation(LocationPosition position) {
    JsonObject body = new Gson().toJsonTree(position).getAsJsonObject();
    body.addProperty("liveTrackingId", _liveTrackingId);
    _sender.execute(() -> send(body.toString()));
  }

  /**
   * A failed send is printed and dropped, so tracking goes on.
   */
  private void send(String json) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(_liveTrackingUrl).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + _token);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      connection.disconnect();
      if (status >= 300) {
        System.out.println("Live tracking failed: HTTP " + status);
      }
    }
    catch (Exception e) {
      System.out.println(e.toString());
    }
  }
}
