/*
 * Thin static wrappers over the platform's runtime permission check and request calls.
 */
package permissions;

import android.app.Activity;
import android.content.Context;

/** Runtime permission checks and requests; a result arrives in onRequestPermissionsResult. */
public final class PermissionUtil {
  public static int checkPermission(Context context, String permission) {
    // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
    return context.checkSelfPermission(permission);
  }

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    activity.requestPermissions(permissions, requestCode);
  }
}
