/*
 * Runs on the camera thread, scaling a clamped 0..1 level to the camera's zoom steps.
 */
package camera;

import android.hardware.Camera;

/** Sets the zoom to level, a fraction 0..1 of the camera's largest zoom. */
public final class ZoomAction implements Runnable {
  public final CameraController controller;
  public final float level;

  public ZoomAction(CameraController controller, float level) {
    this.controller = controller;
    this.level = level;
  }

  @Override
  public void run() {
    Camera camera = controller.camera;
    Camera.Parameters parameters = camera.getParameters();
    if (!parameters.isZoomSupported()) return;
    float fraction = Math.max(0f, Math.min(1f, level));
    // With a largest zoom of 30, level 0.5 gives 15; level 2 is clamped to 1, giving 30.
    parameters.setZoom(Math.round(fraction * parameters.getMaxZoom()));
    camera.setParameters(parameters);
  }
}
