/*
 * Checks the wiring MainActivity sets up at start and undoes at destroy. Every method channel and
 * the scanner view factory are registered, the multicast lock is taken and released through two
 * channels, and only hamrahpay deep links are forwarded to Dart. Lifecycle steps are driven
 * through the ActivityController kept by AppTest.
 */
package ir.miritix.demo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

public class LifecycleTest extends AppTest {
  @Test
  public void everyChannelIsRegisteredAndAnswers() {
    for (String channel :
        List.of("me.miritix.libs/api", "miritix/local_network", "miritix/scanner",
            "miritix/reminders", "miritix/multicast_lock")) {
      // Every channel answers an unknown method with notImplemented; the channel name is the
      // assertion message, so a failure names its channel.
      assertEquals(channel, "notImplemented", call(channel, "unknown", null).value);
    }
    // The scanner is also registered as a platform view factory under the same name.
    assertTrue(activity.getFlutterEngine().getPlatformViewsController().getRegistry()
        .factories.containsKey("miritix/scanner"));
  }

  @Test
  public void localNetworkHoldsOneLockThatDestroyReleases() {
    assertEquals(true, call("miritix/local_network", "acquireMulticastLock", null).value);
    // A second acquire also answers true, yet one destroy must still leave the lock free.
    assertEquals(true, call("miritix/local_network", "acquireMulticastLock", null).value);
    // local_network and multicast_lock both go through this one handler, so they act on the same
    // lock.
    WifiManager.MulticastLock lock = activity.appServices.multicastLockHandler.multicastLock;
    assertTrue(lock.isHeld());
    app.pause().stop().destroy();
    assertFalse(lock.isHeld());
  }

  @Test
  public void multicastChannelAcquiresAndReleases() {
    // Releasing before any acquire is accepted and answers true.
    assertEquals(true, call("miritix/multicast_lock", "release", null).value);
    assertEquals(true, call("miritix/multicast_lock", "acquire", null).value);
    assertTrue(activity.appServices.multicastLockHandler.multicastLock.isHeld());
    assertEquals(true, call("miritix/multicast_lock", "release", null).value);
    assertFalse(activity.appServices.multicastLockHandler.multicastLock.isHeld());
  }

  @Test
  public void multicastWithoutWifiIsUnavailable() {
    ShadowContextImpl context = Shadow.extract(activity.getApplication().getBaseContext());
    // With no Wi-Fi service, acquire fails with the error code multicast_unavailable instead of
    // throwing.
    context.removeSystemService(Context.WIFI_SERVICE);
    assertEquals("error multicast_unavailable", call("miritix/multicast_lock", "acquire", null).value);
  }

  @Test
  public void onlyHamrahPayIntentsVerify() {
    // A view intent with another scheme sends nothing to Dart.
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/pay")));
    assertTrue(messenger.sent.isEmpty());
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hamrahpay://verify?id=1")));
    // The hamrahpay verify link is forwarded as onHamrahPayVerify with null arguments.
    assertEquals(List.of("me.miritix.libs/api onHamrahPayVerify null"), messenger.sent);
  }
}
