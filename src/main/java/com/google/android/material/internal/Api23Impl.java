/*
 * Static one-line helpers: color lookups by resource id, permission checks, and permission
 * requests that each use their own request code.
 */
package com.google.android.material.internal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.SendActivity;

/**
 * Thin wrappers over platform calls. Colors are looked up by resource id with a null theme, so
 * theme attributes inside the color are not resolved.
 */
public abstract class Api23Impl {
  public static int dangerColor(Resources resources) {
    return resources.getColor(R.color.status_danger, null);
  }

  /**
   * Context.getColor resolves the color against that context's theme, unlike the Resources lookups
   * here that pass a null theme.
   */
  public static int warningColor(Context context) {
    return context.getColor(R.color.status_warning);
  }

  public static int secondaryColor(Context context) {
    return context.getColor(R.color.status_secondary);
  }

  public static int toolsAccentColor(Resources resources) {
    return resources.getColor(R.color.tools_accent, null);
  }

  /**
   * Takes any color id, so a caller can reach a color without a named helper.
   */
  public static int getColor(Resources resources, int id) {
    return resources.getColor(id, null);
  }

  /**
   * Each check returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, so callers must
   * compare the result against those constants.
   */
  public static int checkReadMediaImages(SendActivity activity) {
    return activity.checkSelfPermission("android.permission.READ_MEDIA_IMAGES");
  }

  public static int checkReadMediaVideo(SendActivity activity) {
    return activity.checkSelfPermission("android.permission.READ_MEDIA_VIDEO");
  }

  public static int checkReadExternalStorage(SendActivity activity) {
    return activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
  }

  /**
   * Takes a plain Context rather than SendActivity, so any screen or service can run this check.
   */
  public static int checkWriteExternalStorage(Context context) {
    return context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
  }

  /**
   * The result comes back through onRequestPermissionsResult with code 4701. The code 4702 used
   * below keeps the two requests apart.
   */
  public static void requestReadPermissions(SendActivity activity, String[] perms) {
    activity.requestPermissions(perms, 4701);
  }

  /**
   * Accepts any Activity, so its result arrives in that activity's onRequestPermissionsResult.
   */
  public static void requestStoragePermissions(Activity activity, String[] perms) {
    activity.requestPermissions(perms, 4702);
  }
}
