/*
 * Runs on the camera thread, switching the flash between torch and off when the camera lists that
 * mode.
 */
package work;

import android.hardware.Camera;

import camera.CameraController;

import java.util.List;

/** Turns the torch on or off. */
public final class TorchTask implements Runnable {
  public final CameraController controller;
  public final boolean on;

  public TorchTask(CameraController controller, boolean on) {
    this.controller = controller;
    this.on = on;
  }

  @Override
  public void run() {
    Camera camera = controller.camera;
    Camera.Parameters parameters = camera.getParameters();
    String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
    List<String> supported = parameters.getSupportedFlashModes();
    // A camera that lists no flash modes, or lacks the wanted mode, is left unchanged.
    if (supported == null || !supported.contains(mode)) return;
    parameters.setFlashMode(mode);
    camera.setParameters(parameters);
  }
}
