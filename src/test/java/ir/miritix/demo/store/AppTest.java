/*
 * Base for the app's tests: before each one it builds MainActivity through Robolectric's full
 * create, start and resume setup, and keeps the activity, its controller and the engine's
 * messenger. Tests invoke channel handlers directly through call(), which looks them up in the
 * messenger's handlers map, and read outgoing messages from messenger.sent. Reply records whatever
 * answer the handler gives.
 */
package ir.miritix.demo.store;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and plays Dart's part through the stand-in messenger. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * Kept so tests can drive later lifecycle steps such as pause, stop, destroy and newIntent.
   */
  protected ActivityController<MainActivity> app;
  protected MainActivity activity;
  protected BinaryMessenger messenger;

  @Before
  public void startApp() {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    activity = app.get();
    messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  /**
   * Invokes the handler registered for the channel directly, with no encoding step; a channel with
   * no handler throws NullPointerException. If the handler answers later, the returned reply still
   * reads none.
   */
  protected Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    messenger.handlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
    return reply;
  }

  /** A call on the api channel: group, then "method" and the other arguments as key, value. */
  protected Reply api(String group, String method, Object... keyValues) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("method", method);
    // Pairs are taken in order: an odd count throws ArrayIndexOutOfBoundsException, a later
    // duplicate key wins, and a method key among the pairs would replace the method.
    for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
    // The group travels as the MethodCall's method name, and the real method rides inside the
    // arguments map.
    return call("me.miritix.libs/api", group, arguments);
  }

  /** What Dart got back: the value, "error CODE", "notImplemented", or "none" before any answer. */
  protected static final class Reply implements MethodChannel.Result {
    public Object value = "none";

    @Override
    public void success(Object result) {
      // Each answer overwrites the previous one, so only the last answer is visible.
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      value = "error " + errorCode;
    }

    @Override
    public void notImplemented() {
      value = "notImplemented";
    }
  }
}
