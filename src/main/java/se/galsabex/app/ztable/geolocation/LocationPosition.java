/*
 * One location fix with accuracy and speed. The value constructor stamps it with
 * DateHelper.getUTCCurrentTimeMilis, while the no-arg constructor leaves every field zero.
 */
package se.galsabex.app.ztable.geolocation;

import se.galsabex.app.ztable.DateHelper;

public class LocationPosition {

  public double lat;
  public double lng;
  public double accuracy;
  public double speed;
  public long time;

  public LocationPosition(){}

  public LocationPosition(double lat, double lng, double accuracy, double speed) {
    this.lat = lat;
    this.lng = lng;
    this.accuracy = accuracy;
    this.speed = speed;
    this.time = DateHelper.getUTCCurrentTimeMilis();
  }
}
