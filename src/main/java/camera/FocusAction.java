/*
 * Runs on the camera thread to set one focus area around a tapped point and start an autofocus. It
 * maps the 0..1 point into the camera's area coordinates, builds a square clipped to the
 * -1000..1000 bounds, gives it weight 1000 and switches to auto focus mode before focusing.
 */
package camera;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.Collections;

/** Focuses on a point (0..1 on each side), unless the camera was restarted since it was posted. */
public final class FocusAction implements Runnable {
  /** Half the side of the focus area, in the camera's -1000..1000 area coordinates. */
  private static final int HALF_AREA = 100;

  public final CameraController controller;
  public final int generation;
  public final float x;
  public final float y;

  public FocusAction(CameraController controller, int generation, float x, float y) {
    this.controller = controller;
    this.generation = generation;
    this.x = x;
    this.y = y;
  }

  @Override
  public void run() {
    Camera camera = controller.camera;
    if (camera == null || controller.generation != generation) return;
    Camera.Parameters parameters = camera.getParameters();
    // A camera that reports no focus-area support is left as it was.
    if (parameters.getMaxNumFocusAreas() <= 0) return;
    // For x 0.98: 1960 - 1000 = 960, so the area spans 860..1000, its right side clipped from
    // 1060.
    int centerX = Math.round(x * 2000f) - 1000;
    int centerY = Math.round(y * 2000f) - 1000;
    Rect area =
        new Rect(
            Math.max(-1000, centerX - HALF_AREA),
            Math.max(-1000, centerY - HALF_AREA),
            Math.min(1000, centerX + HALF_AREA),
            Math.min(1000, centerY + HALF_AREA));
    parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    camera.setParameters(parameters);
    camera.autoFocus(null);
  }
}
