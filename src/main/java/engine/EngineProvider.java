/*
 * Builds a new FlutterEngine from the given context on every call.
 */
package engine;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

/** Makes the FlutterEngine that MainActivity runs on. */
public final class EngineProvider {
  public static FlutterEngine create(Context context) {
    return new FlutterEngine(context);
  }
}
