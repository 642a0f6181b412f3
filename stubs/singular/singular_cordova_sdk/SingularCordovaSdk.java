// Stand-in for the Cordova plugin singular_cordova_sdk, whose served build keeps these fields
// private: the state that the web side's Singular init leaves for SingularPlugin.
package singular_cordova_sdk;

import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;

public class SingularCordovaSdk {
  public static SingularConfig config;
  public static SingularLinkHandler singularLinkHandler;
  public static int currentIntentHash;
}
