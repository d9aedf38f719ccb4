// Stand-in for Flutter's platform view factory: the Dart side creates a view through create.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
  /**
   * A public field here; Flutter exposes it through getCreateArgsCodec.
   */
  public final StandardMessageCodec createArgsCodec;

  public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    this.createArgsCodec = createArgsCodec;
  }

  public abstract PlatformView create(Context context, int viewId, Object args);
}
