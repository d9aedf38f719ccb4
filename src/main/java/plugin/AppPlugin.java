package plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/** The app's own plugin, added to the engine by NativeMethodHandler. */
public final class AppPlugin implements FlutterPlugin {}
