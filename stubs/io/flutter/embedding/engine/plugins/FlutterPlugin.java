// Stand-in for Flutter's plugin type: the stand-in engine only keeps the plugins it is given.
package io.flutter.embedding.engine.plugins;

/**
 * No attach or detach methods, unlike Flutter's plugin interface.
 */
public interface FlutterPlugin {}
