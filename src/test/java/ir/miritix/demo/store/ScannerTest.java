/*
 * Checks the barcode scanner: the info call, and the platform view whose CameraMethodHandler runs
 * a camera on its own handler thread. Each view answers its own channel, named miritix/scanner_
 * plus the view id. Calls on that channel post work to the camera thread, so the tests idle its
 * looper before they read camera parameters. ScannerRegistry.handlers lists the live views, and
 * the After step disposes all of them so that no camera or thread is left open for the next test.
 */
package ir.miritix.demo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;

import camera.CameraMethodHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

import scanner.ScannerRegistry;

public class ScannerTest extends AppTest {
  private CameraMethodHandler openView() {
    // Builds view 7 through the factory registered for miritix/scanner, then runs the camera
    // thread so the camera is open and previewing.
    CameraMethodHandler view = (CameraMethodHandler) activity.getFlutterEngine()
        .getPlatformViewsController().getRegistry().factories.get("miritix/scanner")
        .create(activity, 7, null);
    idleCamera(view);
    return view;
  }

  private void idleCamera(CameraMethodHandler view) {
    shadowOf(view.controller.handler.getLooper()).idle();
  }

  private Camera.Parameters parameters(CameraMethodHandler view) {
    return view.controller.camera.getParameters();
  }

  @After
  public void disposeViews() {
    // dispose removes the view from the registry list, so the loop walks a copy.
    for (CameraMethodHandler view : List.copyOf(ScannerRegistry.handlers)) view.dispose();
  }

  @Test
  public void infoListsVersionFormatsAndCamera() {
    // info reports camera as true once the camera.any feature is declared.
    shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
    assertEquals(
        Map.of("version", 1, "camera", true, "formats",
            List.of("code128", "code39", "code93", "codabar", "dataMatrix", "ean13", "ean8", "itf",
                "qrCode", "upcA", "upcE")),
        call("miritix/scanner", "info", null).value);
  }

  @Test
  public void aViewOpensItsCameraAndAnswersItsControls() throws Exception {
    CameraMethodHandler view = openView();
    assertEquals(List.of(view), ScannerRegistry.handlers);
    assertTrue(shadowOf(view.controller.camera).isPreviewing());
    String channel = "miritix/scanner_7";
    // The shadow parameters start without zoom support; these keys make zoom and the torch
    // available.
    parameters(view).set("zoom-supported", "true");
    parameters(view).set("max-zoom", "10");
    shadowOf(parameters(view)).setSupportedFlashModes("off", "torch");

    // The zoom is a fraction of max zoom: 0.5 of 10 gives zoom 5 once the camera thread runs.
    call(channel, "zoom", 0.5);
    // A zoom that is not a number answers null and changes nothing, so the zoom stays 5.
    assertNull(call(channel, "zoom", "far").value);
    // Focus coordinates map into the camera's -1000 to 1000 area: 320, 240 lands at the centre,
    // giving a 200-wide box around 0, 0.
    assertNull(call(channel, "focus", Map.of("x", 320, "y", 240)).value);
    idleCamera(view);
    assertEquals(5, parameters(view).getZoom());
    assertEquals(new Rect(-100, -100, 100, 100), parameters(view).getFocusAreas().get(0).rect);
    // Points outside are clamped and the box is kept inside: x 1000 and y -5 give 900 to 1000 by
    // -1000 to -900.
    call(channel, "focus", Map.of("x", 1000, "y", -5));
    call(channel, "torch", true);
    idleCamera(view);
    assertEquals(new Rect(900, -1000, 1000, -900), parameters(view).getFocusAreas().get(0).rect);
    assertEquals("torch", parameters(view).getFlashMode());
    // A torch value that is not true turns the torch off.
    call(channel, "torch", "on");
    idleCamera(view);
    assertEquals("off", parameters(view).getFlashMode());

    // Each format name sets its own bit, so qrCode and ean13 give 256 | 32.
    call(channel, "formats", List.of("qrCode", "ean13"));
    assertEquals(256 | 32, view.controller.formats);
    // resume while not paused changes nothing; after a pause it clears paused and marks a resume
    // as pending.
    call(channel, "resume", null);
    assertFalse(view.controller.resumePending);
    call(channel, "pause", null);
    assertTrue(view.controller.paused);
    call(channel, "resume", null);
    assertTrue(view.controller.resumePending);
    assertFalse(view.controller.paused);
    // scan is not a method of this channel.
    assertEquals("notImplemented", call(channel, "scan", null).value);

    Camera camera = view.controller.camera;
    view.dispose();
    // dispose ends the camera thread; joining it makes sure the release has run before the checks.
    view.controller.handler.getLooper().getThread().join();
    assertTrue(ScannerRegistry.handlers.isEmpty());
    assertTrue(shadowOf(camera).isReleased());
  }

  @Test
  public void aTaskPostedBeforeRestartDoesNothing() {
    CameraMethodHandler view = openView();
    Camera first = view.controller.camera;
    first.getParameters().set("zoom-supported", "true");
    first.getParameters().set("max-zoom", "10");
    // The camera thread waits at the gate until the zoom and the restart are both posted.
    CountDownLatch gate = new CountDownLatch(1);
    view.controller.handler.post(() -> {
      try {
        gate.await();
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    });
    // Both calls queue up behind the gate, and restart answers null at once.
    call("miritix/scanner_7", "zoom", 1.0);
    assertNull(call("miritix/scanner_7", "restart", null).value);
    gate.countDown();
    idleCamera(view);
    // The zoom was posted before the restart and never reaches the first camera, which restart
    // released and replaced.
    assertEquals(0, first.getParameters().getZoom());
    assertTrue(shadowOf(first).isReleased());
    assertNotSame(first, view.controller.camera);
  }

  @Test
  public void activityPauseStopsAndResumeStartsTheCamera() {
    CameraMethodHandler view = openView();
    Camera first = view.controller.camera;
    // A second pause is tolerated; pausing releases the camera and clears the field.
    app.pause();
    app.pause();
    idleCamera(view);
    assertTrue(shadowOf(first).isReleased());
    assertNull(view.controller.camera);
    // Resume opens a new camera that is previewing, and destroy releases it again.
    app.resume();
    idleCamera(view);
    Camera second = view.controller.camera;
    assertTrue(shadowOf(second).isPreviewing());
    app.pause().stop().destroy();
    idleCamera(view);
    assertTrue(shadowOf(second).isReleased());
  }
}
