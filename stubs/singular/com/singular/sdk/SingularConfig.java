// Stand-in for Singular's native SDK (an ad-attribution service that no registry here serves):
// only what SingularPlugin calls.
package com.singular.sdk;

import android.content.Intent;

public class SingularConfig {
  Intent linkIntent;
  SingularLinkHandler linkHandler;

  public SingularConfig withSingularLink(Intent intent, SingularLinkHandler handler) {
    linkIntent = intent;
    linkHandler = handler;
    return this;
  }
}
