/*
 * Holds only the shared native handler and keeps no state of its own.
 */
package payment;

import app.platform.NativeMethodHandler;

/** The "hamrahpay" group's side of the api channel: its calls and replies go through nativeHandler. */
public final class HamrahPayHandler {
  public final NativeMethodHandler nativeHandler;

  public HamrahPayHandler(NativeMethodHandler nativeHandler) {
    this.nativeHandler = nativeHandler;
  }
}
