/*
 * Keeps every recorded ride in an in-memory list backed by tracking.json in CacheDir, stored as
 * Gson JSON. The singleton loads the file on first access, and each save or delete rewrites the
 * whole file from the list. I/O errors are printed and otherwise ignored, so a failed load starts
 * from an empty list.
 */
package se.galsabex.app.ztable.geolocation;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;

public class GeolocationStorage {

  private GeolocationStorage() {
  }
  private static GeolocationStorage _instance;
  /**
   * Not synchronized: the first call reads the file, and later calls return the same instance.
   */
  public static GeolocationStorage getInstance() {
    if (_instance == null) {
      _instance = new GeolocationStorage();
      _instance.load();
    }
    return _instance;
  }

  /**
   * Must be set before the first getInstance, since getFile builds the path from it.
   */
  public static File CacheDir;

  private ArrayList<Location> _locations = new ArrayList<>();
  public void delete(String id) {
    if (_locations == null || _locations.size() == 0) return;
    for (Location loc : _locations) {
      if (loc.id.toString().equals(id)) {
        // Returning right after the removal keeps the loop from going on over a changed list. Ids
        // are compared as strings.
        _locations.remove(loc);
        saveChanges();
        return;
      }
    }
  }

  public Location[] get() {
    // Returns a new array each call, but the Location objects are shared with the list.
    return _locations.toArray(new Location[0]);
  }

  /**
   * Matches by UUID and copies positions, date, horseId and state, leaving the stored
   * liveTrackingId as it was. A ride with no match is appended.
   */
  public void save(Location location) {
    boolean isSaved = false;
    for (Location loc : _locations) {
      if (loc.id.equals(location.id)) {
        loc.positions = location.positions;
        loc.date = location.date;
        loc.horseId = location.horseId;
        loc.state = location.state;
        isSaved = true;
      }
    }
    if (!isSaved) {
      _locations.add(location);
    }
    saveChanges();
  }

  private File getFile() {
    String location = CacheDir.getAbsolutePath() + "/tracking.json";
    File file = new File(location);
    // Creates an empty file on first use, and a failure here is only printed.
    if (!file.exists()){
      try {
        file.createNewFile();
      }
      catch (Exception e) {
        System.out.println(e.toString());
      }
    }
    return file;
  }
  private void load() {
    File file = getFile();
    try{
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      while((line = bufferedReader.readLine()) != null){
        stringBuilder.append(line).append("\n");
      }
      bufferedReader.close();

      Gson gson = new Gson();
      // An empty file parses to null, which is replaced by an empty list.
      _locations = gson.fromJson(stringBuilder.toString(), new TypeToken<ArrayList<Location>>(){}.getType());
      if (_locations == null) {
        _locations = new ArrayList<Location>();
      }
    }
    catch(Exception e){
      System.out.println(e.toString());
      _locations = new ArrayList<Location>();
    }
  }

  /**
   * Overwrites the file with the whole list. Errors are printed, and the in-memory list stays as
   * it is.
   */
  private void saveChanges() {
    try {
      Gson gson = new Gson();
      String json = gson.toJson(_locations);
      Writer writer = new BufferedWriter(new FileWriter(getFile()));
      writer.write(json);
      writer.close();
    }
    catch(Exception e) {
      System.out.println(e.toString());
    }
  }
}
