// Stand-in for Flutter's method call: a method name and its arguments, as Dart sends them.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value under key when the arguments are a map; null otherwise. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // Non-map arguments give null here; Flutter's throws ClassCastException.
    return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
  }
}
