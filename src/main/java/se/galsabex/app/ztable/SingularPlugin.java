/*
 * Hands deep-link intents that reach the activity to the Singular SDK: each new intent's data URI
 * is attached to the shared config as a Singular link, and the SDK is initialized again.
 */
package se.galsabex.app.ztable;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.singular.sdk.Singular;

import singular_cordova_sdk.SingularCordovaSdk;

@CapacitorPlugin(name = "SingularPlugin")
public class SingularPlugin extends Plugin {
  @Override
  protected void handleOnNewIntent(Intent data) {
    super.handleOnNewIntent(data);
   
    if (data == null) {
      return;
    }

    // Acts only once both config and link handler are set and the intent's hash differs from the
    // last one handled, so the same intent is not processed twice.
    if (SingularCordovaSdk.config != null
        && SingularCordovaSdk.singularLinkHandler != null
        && data.hashCode() != SingularCordovaSdk.currentIntentHash
        && data.getData() != null) {

        SingularCordovaSdk.currentIntentHash = data.hashCode();
        SingularCordovaSdk.config.withSingularLink(data, SingularCordovaSdk.singularLinkHandler);
        Singular.init(this.getContext(), SingularCordovaSdk.config);
    }
    
  }
}
