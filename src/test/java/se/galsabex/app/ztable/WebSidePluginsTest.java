/*
 * Drives the Social, StatusBarExtensions and Singular plugins through WebSide as the web app
 * would. Each test checks the answers the page receives and what the plugins leave on the device:
 * started intents, files and handler calls. The sharing tests write real media files into the
 * cache dir and wait for the activity the plugin starts. The Facebook test also plays that
 * activity's result back into MainActivity.
 */
package se.galsabex.app.ztable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.singular.sdk.SingularConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import singular_cordova_sdk.SingularCordovaSdk;

@RunWith(RobolectricTestRunner.class)
public class WebSidePluginsTest {

  /**
   * Writes ride.<type> into the cache dir and returns its absolute path. A jpg is a real 8×8 JPEG,
   * and any other type gets eight fixed bytes. A second call with the same type overwrites the
   * same file.
   */
  private static String media(WebSide app, String type) throws Exception {
    File file = new File(app.activity.getCacheDir(), "ride." + type);
    if (type.equals("jpg")) {
      try (FileOutputStream out = new FileOutputStream(file)) {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
    } else {
      Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }
    return file.getAbsolutePath();
  }

  private static ShadowActivity.IntentForResult startedActivity(WebSide app) {
    ShadowActivity activity = shadowOf(app.activity);
    // Idles the main looper up to 1000 times until an activity started for result is recorded,
    // then takes it off the queue; the result is null if none appears.
    for (int i = 0; i < 1000 && activity.peekNextStartedActivityForResult() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    return activity.getNextStartedActivityForResult();
  }

  @Test
  public void sharesToFacebookThroughItsShareDialog() throws Exception {
    // Runs the SDK's init provider as an app start would, before the activity and its bridge are
    // built.
    Robolectric.setupContentProvider(FacebookInitProvider.class);
    WebSide app = new WebSide();
    for (String type : new String[] {"image", "video"}) {
      String callbackId = app.post("Social", "shareToFacebook",
          "{\"type\":\"" + type + "\",\"uri\":\"" + media(app, type.equals("image") ? "jpg" : "mp4") + "\"}");
      ShadowActivity.IntentForResult dialog = startedActivity(app);
      assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
      // With no Facebook app on the device, the SDK's activity answers with an error.
      Activity facebook = Robolectric.buildActivity(FacebookActivity.class, dialog.intent).setup().get();
      // Hands FacebookActivity's result code and intent back to MainActivity, after which the
      // pending shareToFacebook call can be answered.
      shadowOf(app.activity).receiveResult(dialog.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
      JSONObject answer = app.answer(callbackId);
      assertEquals("error", answer.getString("status"));
      assertTrue(answer.getString("error"), answer.getString("error").contains("Facebook app"));
    }
    JSONObject missing = app.call("Social", "shareToFacebook", "{\"type\":\"image\"}");
    assertEquals("missing params", missing.getString("error"));
  }

  @Test
  public void sharesToInstagramStoriesFromTheGallery() throws Exception {
    WebSide app = new WebSide();
    // While no activity can take the story intent, the answer has no shared key at all, unlike the
    // false given to a call without a uri at the end.
    assertFalse(app.call("Social", "shareToInstaStory", "{\"type\":\"image\",\"uri\":\"" + media(app, "jpg") + "\"}").has("shared"));
    ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Story");
    IntentFilter filter = new IntentFilter("com.instagram.share.ADD_TO_STORY");
    filter.addDataType("*/*");
    // Registers an activity under the story app's package, with a filter for the story action and
    // any data type, so the share intent now resolves.
    shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(instagram);
    shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(instagram, filter);

    String[][] cases = {{"image", "jpg", "image/jpeg", "images"}, {"video", "mp4", "video/mp4", "video"}};
    for (String[] media : cases) {
      JSONObject answer = app.call("Social", "shareToInstaStory", "{\"type\":\"" + media[0] + "\",\"uri\":\"" + media(app, media[1]) + "\"}");
      assertTrue(answer.getBoolean("shared"));
      Intent story = startedActivity(app).intent;
      assertEquals(media[2], story.getType());
      // The intent carries a media store content URI, under images for a picture and under video
      // for a clip, not the file's path.
      assertTrue(story.getData().toString(), story.getData().toString().startsWith("content://media/external/" + media[3] + "/media/"));
      assertEquals(app.activity.getString(R.string.facebook_app_id), story.getStringExtra("source_application"));
    }
    // The shared video's copy stays in the app's external Movies folder under its original name.
    assertTrue(new File(app.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ride.mp4").exists());
    assertFalse(app.call("Social", "shareToInstaStory", "{\"type\":\"image\"}").getBoolean("shared"));
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xxhdpi")
  public void givesStatusBarInsetsInDp() throws Exception {
    WebSide app = new WebSide();
    // The visible frame ends 144 px above the window's bottom, where the navigation bar is.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(1920 - 144);
    // While navigation_mode is unset, both insets come back as 0 despite the gap.
    JSONObject insets = app.call("StatusBarExtensions", "getStatusBarHeight", "{}");
    assertEquals(0, insets.getDouble("top"), 0);
    assertEquals(0, insets.getDouble("bottom"), 0);
    Settings.Secure.putInt(app.activity.getContentResolver(), "navigation_mode", 2);
    // With navigation_mode set to 2, the bottom inset is the 144 px gap in dp. The qualifiers give
    // 3 px per dp, since 640 dp is 1920 px at xxhdpi, so 144 / 3 = 48.
    assertEquals(48, app.call("StatusBarExtensions", "getStatusBarHeight", "{}").getDouble("bottom"), 0);
  }

  @Test
  public void handsEachNewDeepLinkToSingularOnce() {
    WebSide app = new WebSide();
    List<Uri> links = new ArrayList<>();
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ridely.example/ride/1"));
    // With config null the first link reaches no handler, then or later, as the single entry
    // asserted at the end shows.
    SingularCordovaSdk.config = null;
    app.controller.newIntent(link);
    SingularCordovaSdk.config = new SingularConfig();
    SingularCordovaSdk.singularLinkHandler = links::add;
    // The same intent delivered twice reaches the handler only once.
    app.controller.newIntent(link);
    app.controller.newIntent(link);
    assertEquals(List.of(link.getData()), links);
  }
}
