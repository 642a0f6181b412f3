/*
 * One recorded ride: a new instance gets a random UUID, the current time, state New and an empty
 * list of points, and serializeToJSON returns Gson JSON of all its fields.
 */
package se.galsabex.app.ztable.geolocation;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Location {
  public UUID id;
  public ArrayList<LocationPosition> positions;
  public Date date;
  public String liveTrackingId;
  public int horseId;
  public int state;

  public Location() {
    id = UUID.randomUUID();
    positions = new ArrayList<LocationPosition>();
    date = new Date();
    state = LocationState.New;
  }

  public String serializeToJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}
