/*
 * Integer codes for a ride's lifecycle, kept in Location.state and saved with it.
 */
package se.galsabex.app.ztable.geolocation;

public class LocationState {
  // 1
  public static int New = 1;
  // 2
  public static int Active = 2;
  // 3
  public static int CompletedNotSynced = 3;
  // 4
  public static int CompletedSynced = 4;

  public static int NotFound = 5;
}
