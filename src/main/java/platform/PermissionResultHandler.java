/*
 * Bundles the two handlers that answer results; it keeps no state and makes no calls of its own.
 */
package platform;

import app.platform.NativeMethodHandler;
import app.platform.RingtoneHandler;

/** What MainActivity's permission and activity results are answered through. */
public final class PermissionResultHandler {
  public final NativeMethodHandler nativeHandler;
  public final RingtoneHandler ringtoneHandler;

  public PermissionResultHandler(NativeMethodHandler nativeHandler, RingtoneHandler ringtoneHandler) {
    this.nativeHandler = nativeHandler;
    this.ringtoneHandler = ringtoneHandler;
  }
}
