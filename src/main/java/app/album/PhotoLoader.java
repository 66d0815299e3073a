package app.album;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;

public final class PhotoLoader {
  public final BitmapCache cache;

  public final Bitmap.Config config = Bitmap.Config.RGB_565;

  public int maxHeight = 720;

  /**
   * Together with maxHeight, this is the box calculateSampleSize fits the image into; the cap of
   * 64 can leave very large images bigger.
   */
  public int maxWidth = 1280;

  public static volatile ContentResolver resolver;

  public PhotoLoader(int maxMemBytes) {
    if (maxMemBytes <= 0)
      maxMemBytes = 4194304; 
    this.cache = new BitmapCache(maxMemBytes);
  }

  /**
   * Doubles the sample from 1 while either side is still too large, capped at 64; e.g. 4000x3000
   * into 1280x720: 2 gives 2000x1500, 4 gives 1000x750 (750 > 720), 8 gives 500x375, so 8. Any
   * non-positive size returns 1.
   */
  public static int calculateSampleSize(int w, int h, int reqW, int reqH) {
    if (w <= 0 || h <= 0 || reqW <= 0 || reqH <= 0)
      return 1; 
    try {
      int sample = 1;
      while (sample < 64 && (w / sample > reqW || h / sample > reqH))
        sample <<= 1; 
      return (sample >= 1) ? sample : 1;
    } catch (Throwable t) {
      return 1;
    } 
  }

  public static void closeQuietly(InputStream is) {
    if (is == null)
      return; 
    try {
      is.close();
    } catch (Throwable throwable) {}
  }

  /**
   * File paths go straight to BitmapFactory; content URIs are opened through resolver, with errors
   * logged and returned as null, and the stream always closed.
   */
  public static Bitmap decodeBitmap(String path, BitmapFactory.Options opts, boolean isContent) {
    if (!isContent)
      return BitmapFactory.decodeFile(path, opts); 
    InputStream is = null;
    try {
      is = (resolver == null) ? null : resolver.openInputStream(Uri.parse(path));
      if (is == null)
        return null; 
      Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
      return bitmap;
    } catch (Throwable t) {
      Log.w("PhotoLoader", "decode stream " + path, t);
      return null;
    } finally {
      closeQuietly(is);
    } 
  }

  /**
   * Maps the EXIF orientation to 0, 90, 180 or 270 degrees; mirrored orientations, a missing tag
   * and any error give 0.
   */
  public static int readExifRotation(String path) {
    try {
      ExifInterface exif;
      if (path != null && path.startsWith("content://")) {
        // ExifInterface(InputStream) exists only from API 24, so content URIs report no rotation
        // below it.
        if (Build.VERSION.SDK_INT < 24 || resolver == null)
          return 0; 
        InputStream is = null;
        try {
          is = resolver.openInputStream(Uri.parse(path));
          if (is == null)
            return 0; 
          exif = new ExifInterface(is);
        } finally {
          closeQuietly(is);
        } 
      } else {
        exif = new ExifInterface(path);
      } 
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
        return 90; 
      if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
        return 180; 
      if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
        return 270; 
      return 0;
    } catch (Throwable throwable) {
      return 0;
    } 
  }

  /**
   * attempt shifts the computed sample left that many more times, still capped at 64; e.g. sample
   * 8 with attempt 1 decodes at 16. Any decode failure returns null, while a failed rotation
   * returns the unrotated bitmap.
   */
  public final Bitmap decodeOnce(int attempt, String path) {
    Bitmap bmp;
    Bitmap rotated = null;
    try {
      boolean isContent = (path != null && path.startsWith("content://"));
      BitmapFactory.Options opts = new BitmapFactory.Options();
      // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the sample
      // can be chosen before the real decode.
      opts.inJustDecodeBounds = true;
      opts.inPreferredConfig = this.config;
      try {
        decodeBitmap(path, opts, isContent);
      } catch (Throwable t) {
        return null;
      } 
      int iw = opts.outWidth;
      int ih = opts.outHeight;
      if (iw <= 0 || ih <= 0) {
        Log.w("PhotoLoader", "bad bounds: " + path);
        return null;
      } 
      int sample = calculateSampleSize(iw, ih, this.maxWidth, this.maxHeight);
      // Each retry halves the resolution once more.
      for (int k = 0; k < attempt && sample < 64; k++)
        sample <<= 1; 
      if (sample < 1)
        sample = 1; 
      bmp = null;
      try {
        opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        opts.inPreferredConfig = this.config;
        opts.inMutable = false;
        opts.inDither = true;
        bmp = decodeBitmap(path, opts, isContent);
      } catch (OutOfMemoryError e) {
        Log.w("PhotoLoader", "OOM decoding " + path + " sample=" + sample, e);
      } catch (Throwable t) {
        Log.w("PhotoLoader", "decode " + path, t);
      } 
      if (bmp == null)
        return null; 
      int orientation = readExifRotation(path);
      if (orientation == 0)
        return bmp; 
      try {
        Matrix m = new Matrix();
        m.postRotate(orientation);
        rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
      } catch (OutOfMemoryError e) {
        Log.w("PhotoLoader", "OOM rotating " + path, e);
        rotated = null;
      } catch (Throwable t) {
        Log.w("PhotoLoader", "rotate " + path, t);
        rotated = null;
      } 
      if (rotated == null)
        return bmp; 
    } catch (Throwable t) {
      Log.w("PhotoLoader", "decodeOnce " + path, t);
      return null;
    } 
    try {
      // The source is recycled only when a distinct copy came back, so the returned bitmap is
      // never the recycled one.
      if (rotated != bmp && !bmp.isRecycled())
        bmp.recycle(); 
    } catch (Throwable t) {}
    return rotated;
  }

  public final void clearCache() {
    try {
      // Removed one by one rather than evicted, so BitmapCache does not recycle a bitmap that
      // is still on screen.
      for (String key : this.cache.snapshot().keySet())
        this.cache.remove(key); 
    } catch (Throwable t) {
      Log.w("PhotoLoader", "evictAll", t);
    }
  }

  /**
   * A cached bitmap is returned only if it is not recycled; a recycled one is dropped from the
   * cache and the image is decoded again. Null or empty paths give null, and a successful decode
   * is cached under path.
   */
  public final Bitmap loadBitmap(String path) {
    BitmapCache c = this.cache;
    if (path == null || path.length() == 0)
      return null; 
    Bitmap b = null;
    try {
      b = c.get(path);
    } catch (Throwable throwable) {}
    if (b != null) {
      boolean recycled = true;
      try {
        if (!b.isRecycled())
          recycled = false; 
      } catch (Throwable throwable) {}
      if (!recycled)
        return b; 
      try {
        c.remove(path);
      } catch (Throwable throwable) {}
    } 
    b = decodeOnce(0, path);
    if (b == null) {
      // Free memory and retry at a lower resolution.
      clearCache();
      try {
        // Requests a collection and waits 60 ms so memory freed by clearCache has a chance to be
        // reclaimed before the smaller retry.
        System.gc();
      } catch (Throwable throwable) {}
      try {
        Thread.sleep(60L);
      } catch (Throwable throwable) {}
      b = decodeOnce(1, path);
    } 
    if (b == null) {
      Log.w("PhotoLoader", "decode failed: " + path);
      return null;
    } 
    try {
      c.put(path, b);
    } catch (Throwable t) {
      Log.w("PhotoLoader", "cache put failed", t);
    } 
    return b;
  }
}
