/*
 * Wraps ContextCompat.checkSelfPermission into a yes/no answer for one permission name.
 */
package permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Tells whether the app holds a runtime permission. */
public final class PermissionChecker {
  /**
   * Only static use is intended.
   */
  private PermissionChecker() {}

  public static boolean isGranted(final Context context, final String permission) {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }
}
