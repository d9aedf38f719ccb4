/*
 * Serves as a Flutter platform view whose SurfaceView shows the camera preview. start posts open
 * to the camera thread, which attaches the surface, reads the preview size, starts the preview and
 * only then publishes the camera to the controller. restart bumps the generation, posts a stop and
 * reopens the camera only while resumed. dispose unregisters the view, posts a stop and quits the
 * thread, in that order, so the stop still runs.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import scanner.ScannerRegistry;

/** A scanner view: the camera preview, and the camera state that its channel controls. */
public final class CameraMethodHandler implements PlatformView {
  public final CameraController controller = new CameraController();
  public final SurfaceView view;
  /** Whether the camera should be running; MainActivity's lifecycle and dispose clear it. */
  public boolean resumed;
  public volatile Camera.Size previewSize;

  public CameraMethodHandler(Context context) {
    view = new SurfaceView(context);
  }

  /** A point in preview coordinates to the 0..1 range of each side. */
  public float[] mapPoint(float x, float y, int width, int height) {
    return new float[] {x / width, y / height};
  }

  /** A list of format names (FormatNames) to their bits; anything else is 0, every format. */
  public static int parseFormats(Object arguments) {
    int formats = 0;
    if (arguments instanceof List) {
      for (Object name : (List<?>) arguments) {
        int bit = Arrays.asList(FormatNames.NAMES).indexOf(name);
        // For ["qrCode", "ean13"], bits 8 and 5 give 256 | 32 = 288; unknown names add nothing.
        if (bit >= 0) formats |= 1 << bit;
      }
    }
    return formats;
  }

  public void start() {
    controller.handler.post(this::open);
  }

  @SneakyThrows
  private void open() {
    Camera camera = Camera.open();
    // When no camera is found, open returns and controller.camera stays null.
    if (camera == null) return;
    camera.setPreviewDisplay(view.getHolder());
    previewSize = camera.getParameters().getPreviewSize();
    camera.startPreview();
    controller.camera = camera;
  }

  public void restart() {
    controller.generation++;
    controller.stop();
    if (resumed) start();
  }

  @Override
  public View getView() {
    return view;
  }

  @Override
  public void dispose() {
    ScannerRegistry.handlers.remove(this);
    resumed = false;
    controller.stop();
    controller.handler.getLooper().quitSafely();
  }
}
