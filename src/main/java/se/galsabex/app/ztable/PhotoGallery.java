/*
 * Adds an image or a video to the shared media store. Each insert first creates a row whose title,
 * display name, description and MIME type come from describe, then streams the media into that
 * row, and returns the row's content URI as a string.
 */
package se.galsabex.app.ztable;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Puts shared media into the device's gallery and returns the new item's content URI as a string.
 */
public class PhotoGallery {

  public String insertImage(ContentResolver resolver, Bitmap image, String title, String description) {
    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, describe(title, description, "image/jpeg"));
    try (OutputStream out = resolver.openOutputStream(uri)) {
      // JPEG at quality 90 out of 100.
      image.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    catch (IOException e) {
      // An IOException while writing is printed, and the URI of the inserted row is returned all
      // the same.
      System.out.println(e.toString());
    }
    return uri.toString();
  }

  /**
   * The video is copied into storageDir, and that copy is written into the gallery item.
   */
  public String insertVideo(ContentResolver resolver, String videoPath, String title, String description, File storageDir) {
    File copy = new File(storageDir, new File(videoPath).getName());
    Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, describe(title, description, "video/mp4"));
    try (OutputStream out = resolver.openOutputStream(uri)) {
      // The copy overwrites any file of the same name in storageDir, and that copy is then
      // streamed into the row, so the gallery item and the copy hold the same bytes.
      Files.copy(Paths.get(videoPath), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      Files.copy(copy.toPath(), out);
    }
    catch (IOException e) {
      System.out.println(e.toString());
    }
    return uri.toString();
  }

  private ContentValues describe(String title, String description, String mimeType) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
    values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    return values;
  }
}
