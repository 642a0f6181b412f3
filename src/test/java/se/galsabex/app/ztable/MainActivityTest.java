/*
 * Boots MainActivity through WebSide under Robolectric and checks that the bridge finds each of
 * the four plugins by its registered name.
 */
package se.galsabex.app.ztable;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithEveryPluginOnTheBridge() {
    WebSide app = new WebSide();
    for (String plugin : new String[] {"Social", "StatusBarExtensions", "SingularPlugin", "Geolocation"}) {
      assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
    }
  }
}
