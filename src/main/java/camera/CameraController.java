/*
 * Owns one camera thread and the camera state that its tasks read. The constructor starts a
 * HandlerThread and binds handler to its looper, so every posted task runs on that thread in
 * posting order.
 */
package camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The camera state of one scanner view. The camera is opened, used and released only on the
 * camera thread, through handler.
 */
public final class CameraController {
  public final Handler handler;
  public volatile Camera camera;
  public volatile boolean paused;
  public volatile boolean resumePending;
  /** Bits of FormatNames; 0 is every format. */
  public volatile int formats;
  /** Changed by restart, so tasks posted for an earlier camera do nothing. */
  public volatile int generation;

  public CameraController() {
    HandlerThread thread = new HandlerThread("miritix-camera");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public void stop() {
    handler.post(
        () -> {
          Camera opened = camera;
          // The field is cleared before release, so a task that runs later finds null instead of a
          // released camera.
          camera = null;
          if (opened != null) {
            opened.stopPreview();
            opened.release();
          }
        });
  }
}
