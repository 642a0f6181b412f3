/*
 * Reads the current time from a UTC calendar as epoch milliseconds.
 */
package se.galsabex.app.ztable;

import java.util.Calendar;
import java.util.TimeZone;

public class DateHelper {
  public static long getUTCCurrentTimeMilis() {
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
  }
}
