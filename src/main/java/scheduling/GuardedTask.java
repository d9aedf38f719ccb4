/*
 * Guards work posted to the camera thread against state that has gone stale since the task was
 * built.
 */
package scheduling;

import android.hardware.Camera;

import camera.CameraController;

/**
 * Runs action on the camera thread only while the controller still has the generation and the
 * camera that it was posted for.
 */
public final class GuardedTask implements Runnable {
  public final int generation;
  public final CameraController controller;
  public final Runnable action;
  private final Camera camera;

  public GuardedTask(int generation, CameraController controller, Runnable action) {
    this.generation = generation;
    this.controller = controller;
    this.action = action;
    // The camera is captured when the task is constructed, so a task built while no camera is open
    // never runs, even after one opens.
    this.camera = controller.camera;
  }

  @Override
  public void run() {
    if (camera != null && controller.generation == generation && controller.camera == camera) {
      action.run();
    }
  }
}
