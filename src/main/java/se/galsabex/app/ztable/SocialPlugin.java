/*
 * Capacitor plugin that shares a local image or video file to Facebook or to an Instagram story.
 * Both methods read "type" and "uri" (a file path) from the call and do their work on the UI
 * thread. The Facebook path builds media content, shows the Facebook share dialog and resolves
 * with a status string from the dialog callback. The Instagram path inserts the media through
 * PhotoGallery and launches Instagram's add-to-story intent. The shown paths report results
 * through resolved values and never call reject.
 */
package se.galsabex.app.ztable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.ShareDialog;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "Social")
public class SocialPlugin extends Plugin {

  @PluginMethod()
  public void shareToFacebook(PluginCall call) {
    // The share dialog and the activity launch need the UI thread, and the call is resolved from
    // inside this block.
    getActivity().runOnUiThread(() -> {
      final JSObject ret = new JSObject();
      final String type = call.getString("type");
      final String uri = call.getString("uri");

      // Missing parameters still resolve, with status "error" and an error message.
      if (type == null || uri == null) {
        ret.put("status", "error");
        ret.put("error", "missing params");
        call.resolve(ret);
        return;
      }

      ShareMediaContent.Builder mediaContentBuilder = new ShareMediaContent.Builder();
      if (type.equals("image")) {
        // Here uri is a file path, and decodeFile returns null if the file cannot be decoded.
        Bitmap image = BitmapFactory.decodeFile(uri);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
        mediaContentBuilder.addMedium(photo);
      }
      else if (type.equals("video")) {
        File videoFile = new File(uri);
        // A missing video file adds no medium, and neither does any type other than "image" or
        // "video", so the dialog then gets empty content.
        if (videoFile.exists()) {
          Uri videoFileUri = Uri.fromFile(videoFile);
          ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
          mediaContentBuilder.addMedium(shareVideo);
        }
      }

      ShareMediaContent content = mediaContentBuilder.build();

      // A fresh CallbackManager is made for each share, and each of the three callbacks resolves
      // the call once with "shared", "error" or "cancelled".
      CallbackManager callbackManager = CallbackManager.Factory.create();
      ShareDialog shareDialog = new ShareDialog(bridge.getActivity());
      shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

        @Override
        public void onSuccess(Sharer.Result result) {
          ret.put("status", "shared");
          call.resolve(ret);
        }

        @Override
        public void onError(FacebookException error) {
          ret.put("status", "error");
          ret.put("error", error.toString());
          call.resolve(ret);
        }

        @Override
        public void onCancel() {
          ret.put("status", "cancelled");
          call.resolve(ret);
        }
      });

      // AUTOMATIC lets the Facebook SDK pick the dialog form for the apps on the device.
      shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    });

  }

  @PluginMethod()
  public void shareToInstaStory(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      final JSObject ret = new JSObject();
      final String type = call.getString("type");
      final String uri = call.getString("uri");
      if (type == null || uri == null) {
        ret.put("shared", false);
        call.resolve(ret);
        return;
      }

      // Instagram's story intent: the media URI and type are set below, and the app id goes in
      // source_application.
      Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
      // The fb_app_id string is looked up by name so that its value can be sent as
      // source_application.
      int id = getActivity().getResources().getIdentifier("fb_app_id", "string", getActivity().getPackageName());
      PhotoGallery g = new PhotoGallery();
      if (type.equals("image")) {
        Bitmap image = BitmapFactory.decodeFile(uri);
        Uri localFile = Uri.parse(g.insertImage(getActivity().getContentResolver(), image, "Ridely Activity", "Ridely Activity"));
        intent.setDataAndType(localFile, "image/jpeg");
      }
      else {
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        Uri localFile = Uri.parse(g.insertVideo(getActivity().getContentResolver(), uri, "Ridely Activity", "Ridely Activity", storageDir));
        intent.setDataAndType(localFile, "video/mp4");
      }
      intent.putExtra("source_application", getActivity().getString(id));
      // Lets the receiving app read the inserted media URI.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Activity act = getActivity();
      // With no app to handle the intent, nothing is launched and "shared" is left out of the
      // result. A value of true means only that the intent was started, not that the story was
      // posted.
      if (act.getPackageManager().resolveActivity(intent, 0) != null) {
        act.startActivityForResult(intent, 0);
        ret.put("shared", true);
      }
      call.resolve(ret);
    });
  }
}
