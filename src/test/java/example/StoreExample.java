/*
 * A Robolectric run that starts MainActivity and takes its engine's binary messenger. It then
 * sends method calls on several channels the way Dart would, printing each reply to standard
 * output. After that it delivers a payment deep-link intent and prints what the messenger recorded
 * as sent toward Dart. It asserts nothing, so it shows behaviour rather than testing it.
 */
package example;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import ir.miritix.demo.store.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The README's example: starts the app and plays Dart's part, printing each reply. */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
  private BinaryMessenger messenger;

  private void send(String channel, String method, Object arguments) {
    // Calls the handler that the messenger holds for the channel directly, with no message
    // encoding in between.
    messenger.handlers.get(channel).onMethodCall(new MethodCall(method, arguments),
        new MethodChannel.Result() {
          @Override public void success(Object result) { print("success " + result); }
          @Override public void error(String code, String message, Object details) { print("error " + code); }
          @Override public void notImplemented() { print("notImplemented"); }

          private void print(String reply) {
            // Each line shows the channel, method, arguments and reply; for the multicast-lock
            // call the reply part reads success true.
            System.out.println(channel + " " + method + " " + arguments + " -> " + reply);
          }
        });
  }

  @Test
  public void run() {
    // setup takes the activity through create, start and resume before its engine is read.
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = app.get();
    messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    send("miritix/scanner", "info", null);
    send("me.miritix.libs/api", "common", Map.of("method", "isConnected"));
    send("me.miritix.libs/api", "common", Map.of("method", "hasPermission", "name", "camera"));
    send("me.miritix.libs/api", "hamrahpay", Map.of("method", "requestPermission"));
    send("miritix/local_network", "acquireMulticastLock", null);
    send("miritix/multicast_lock", "release", null);
    send("miritix/reminders", "recover", null);
    send("miritix/reminders", "remove", "one");
    // newIntent hands the deep link to the running activity through onNewIntent.
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hamrahpay://verify")));
    System.out.println("sent to Dart: " + messenger.sent);
  }
}
