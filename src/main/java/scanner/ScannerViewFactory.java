/*
 * Creates scanner platform views. Each one gets a new CameraMethodHandler, which is registered in
 * ScannerRegistry, marked resumed and started. Each view also gets its own method channel, served
 * by a kind 19 CallbackDispatcher that wraps the handler.
 */
package scanner;

import android.content.Context;

import camera.CameraMethodHandler;

import dispatch.CallbackDispatcher;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/** Each scanner view starts its camera at once and answers on "miritix/scanner_<viewId>". */
public final class ScannerViewFactory extends PlatformViewFactory {
  public final BinaryMessenger messenger;

  public ScannerViewFactory(StandardMessageCodec codec, BinaryMessenger messenger) {
    super(codec);
    this.messenger = messenger;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    CameraMethodHandler handler = new CameraMethodHandler(context);
    ScannerRegistry.handlers.add(handler);
    // Marked resumed so that a later restart reopens the camera instead of leaving it stopped.
    handler.resumed = true;
    handler.start();
    // viewId keeps each view's channel name distinct, so view 3 answers only on its own name.
    new MethodChannel(messenger, "miritix/scanner_" + viewId)
        .setMethodCallHandler(new CallbackDispatcher(19, handler));
    return handler;
  }
}
