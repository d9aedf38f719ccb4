/*
 * A static list shared by all scanner views: the factory adds each new view, and dispose removes
 * it.
 */
package scanner;

import camera.CameraMethodHandler;

import java.util.ArrayList;

/** The scanner views now alive, which MainActivity starts and stops with its own lifecycle. */
public final class ScannerRegistry {
  public static final ArrayList<CameraMethodHandler> handlers = new ArrayList<>();
}
