// Stand-in for Flutter's standard codec: the stand-in messenger passes objects as they are.
package io.flutter.plugin.common;

/**
 * No encodeMessage or decodeMessage, unlike Flutter's codec.
 */
public class StandardMessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
