package com.google.android.material.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.quavolix.partner.transfer.SendActivity;

/**
 * Thin wrappers over platform calls. Colors are looked up by resource id with a null theme, so
 * theme attributes inside the color are not resolved.
 */
public abstract class Api23Impl {
  public static int b(Resources resources) {
    return resources.getColor(2131034179, null);
  }

  public static int o(Context context) {
    return context.getColor(2131034927);
  }

  public static int s(Context context) {
    return context.getColor(2131034924);
  }

  public static int p(Resources resources) {
    return resources.getColor(2131034137, null);
  }

  public static int c(Resources resources, int id) {
    return resources.getColor(id, null);
  }

  /**
   * Each check returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, so callers must
   * compare the result against those constants.
   */
  public static int d(SendActivity activity) {
    return activity.checkSelfPermission("android.permission.READ_MEDIA_IMAGES");
  }

  public static int q(SendActivity activity) {
    return activity.checkSelfPermission("android.permission.READ_MEDIA_VIDEO");
  }

  public static int t(SendActivity activity) {
    return activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
  }

  public static int a(Context context) {
    return context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
  }

  /**
   * The result comes back through onRequestPermissionsResult with code 4701. The code 4702 used
   * below keeps the two requests apart.
   */
  public static void n(SendActivity activity, String[] perms) {
    activity.requestPermissions(perms, 4701);
  }

  public static void h(Activity activity, String[] perms) {
    activity.requestPermissions(perms, 4702);
  }
}
