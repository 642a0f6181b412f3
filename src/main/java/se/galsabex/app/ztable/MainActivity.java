package se.galsabex.app.ztable;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import se.galsabex.app.ztable.geolocation.GeolocationPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before the bridge is created in super.onCreate.
    registerPlugin(SocialPlugin.class);
    registerPlugin(StatusBarExtensions.class);
    registerPlugin(SingularPlugin.class);
    registerPlugin(GeolocationPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
