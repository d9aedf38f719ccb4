// Stand-in for Flutter's engine (a native renderer and Dart VM that can't be had here): it holds
// the one messenger, the platform view registry and the plugins that the app hands it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final PlatformViewRegistry registry = new PlatformViewRegistry();
  private final Plugins plugins = new Plugins();

  /**
   * The context is ignored and no native engine starts.
   */
  public FlutterEngine(Context context) {}

  public DartExecutor getDartExecutor() {
    return () -> messenger;
  }

  public PlatformViewsController getPlatformViewsController() {
    return () -> registry;
  }

  public Plugins getPlugins() {
    return plugins;
  }

  public interface DartExecutor {
    BinaryMessenger getBinaryMessenger();
  }

  public interface PlatformViewsController {
    PlatformViewRegistry getRegistry();
  }

  /** Each view factory under its view type, for the Dart side to create views with. */
  public static class PlatformViewRegistry {
    public final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
      // A second factory under the same type replaces the first here, though false is returned;
      // Flutter keeps the first.
      return factories.put(viewTypeId, factory) == null;
    }
  }

  public static class Plugins {
    public final List<FlutterPlugin> added = new ArrayList<>();

    public void add(FlutterPlugin plugin) {
      added.add(plugin);
    }
  }
}
