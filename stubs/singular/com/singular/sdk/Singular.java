// Stand-in for Singular's native SDK (an ad-attribution service that no registry here serves):
// only what SingularPlugin calls. It attributes nothing; it hands the config's link to its handler.
package com.singular.sdk;

import android.content.Context;

public class Singular {
  public static void init(Context context, SingularConfig config) {
    if (config.linkIntent != null && config.linkHandler != null) {
      config.linkHandler.onResolved(config.linkIntent.getData());
      config.linkIntent = null;
    }
  }
}
