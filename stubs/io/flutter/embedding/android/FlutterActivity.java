// Stand-in for Flutter's Android embedding (the host program): no engine, no renderer. It only
// creates the engine through provideFlutterEngine and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = provideFlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  /**
   * Builds a new engine here; Flutter's default returns null and the activity makes its own.
   */
  public FlutterEngine provideFlutterEngine(Context context) {
    return new FlutterEngine(context);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  /** The engine the Dart side talks through. */
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
