/*
 * Registers a method-channel handler that lets Dart ask the app to hold a Wi-Fi multicast lock.
 * The constructor installs the handler. Each acquireMulticastLock call creates the lock on first
 * use from the application context's WifiManager, and acquires it when it is not already held. The
 * lock is kept in the field for the life of this object.
 */
package app.platform;

import android.content.Context;
import android.net.wifi.WifiManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import ir.miritix.demo.store.MainActivity;

/**
 * Only acquireMulticastLock is handled on this channel; any other method gets notImplemented.
 */
public final class MulticastLockHandler {
  public final Context context;
  public WifiManager.MulticastLock multicastLock;

  public MulticastLockHandler(MainActivity activity, BinaryMessenger messenger) {
    // Only the application context is kept, not the activity passed in.
    context = activity.getApplicationContext();
    new MethodChannel(messenger, "miritix/local_network")
        .setMethodCallHandler(
            (call, result) -> {
              if (call.method.equals("acquireMulticastLock")) {
                // The lock is acquired before the reply, so Dart sees true only after acquire has
                // returned; if acquiring throws, success is never reached.
                acquireMulticastLock();
                result.success(true);
              } else {
                result.notImplemented();
              }
            });
  }

  /**
   * One lock is created and is not reference counted, so repeated calls hold it just once.
   */
  public final void acquireMulticastLock() {
    if (multicastLock == null) {
      WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if (wifi == null) throw new IllegalStateException("No Wi-Fi service");
      multicastLock = wifi.createMulticastLock("miritix_local_network");
      multicastLock.setReferenceCounted(false);
    }
    if (!multicastLock.isHeld()) multicastLock.acquire();
  }
}
