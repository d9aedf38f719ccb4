// Stand-in for an ad service's Flutter plugin (not rebuilt): the engine only keeps it.
package ads;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class AdsPlugin implements FlutterPlugin {}
