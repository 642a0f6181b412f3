/*
 * Integer codes reported as status when tracking starts or fails.
 */
package se.galsabex.app.ztable.geolocation;

public class TrackingState {
  // 1
  public static int Stopped = 1;
  // 2
  public static int Paused = 2;
  // 3
  public static int Active = 3;
}
