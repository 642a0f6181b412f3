/*
 * Codes for kilometers or miles, and the factor that converts kilometers to miles.
 */
package se.galsabex.app.ztable.geolocation;

public class DistanceUnit {
  public static int KPH = 0;
  public static int MPH = 1;
  public static double MileMultiplier = 0.621371192; // 1 km = 0.621371192 miles
}
