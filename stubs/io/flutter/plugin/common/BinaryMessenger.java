// Stand-in for Flutter's messenger between Dart and the platform: no bytes cross it. It keeps each
// channel's handler under the channel's name, so the Dart side (a test or the README's example)
// calls them directly, and records each call that the app sends to Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class with public fields, unlike Flutter's BinaryMessenger interface of send and
 * setMessageHandler.
 */
public class BinaryMessenger {
  public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  /** "channel method arguments", one line a call sent to Dart, oldest first. */
  public final List<String> sent = new ArrayList<>();
}
