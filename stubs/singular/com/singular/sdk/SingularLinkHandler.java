// Stand-in for Singular's native SDK (an ad-attribution service that no registry here serves):
// only what SingularPlugin calls.
package com.singular.sdk;

import android.net.Uri;

public interface SingularLinkHandler {
  void onResolved(Uri link);
}
