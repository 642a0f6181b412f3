// Stand-in for the live-tracking server, which can't be had here: an HTTP server on a loopback
// port that takes LiveTrackingService's POSTs, and keeps and prints each body with its
// Authorization header. Run: java stubs/server/livetracking/LiveTrackingServer.java [port]
package livetracking;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveTrackingServer {
  /** Each POST as {Authorization header, body}. */
  public final List<String[]> received = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public LiveTrackingServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      received.add(new String[] {authorization, body});
      System.out.println(exchange.getRequestMethod() + " " + authorization + " " + body);
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
  }

  public String url() {
    return "http://localhost:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    LiveTrackingServer server = new LiveTrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Live-tracking stand-in listening on " + server.url());
  }
}
