/*
 * Holds decoded bitmaps in an LRU cache sized in bytes of pixel memory, so maxSize is a byte
 * budget.
 */
package app.album;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
  public BitmapCache(int maxSize) {
    super(maxSize);
  }

  @Override
  public final int sizeOf(String key, Bitmap bmp) {
    if (bmp == null)
      return 0; 
    try {
      return bmp.getAllocationByteCount();
    } catch (Throwable t) {
      // Fallback for systems without getAllocationByteCount; row bytes times height gives the
      // pixel buffer size.
      return bmp.getRowBytes() * bmp.getHeight();
    } 
  }

  @Override
  public final void entryRemoved(boolean evicted, String key, Bitmap oldBmp, Bitmap newBmp) {
    // Only automatic evictions below API 26 recycle; remove() and put() replacements leave the
    // bitmap alone.
    if (evicted && oldBmp != null && newBmp == null && Build.VERSION.SDK_INT < 26)
      try {
        if (!oldBmp.isRecycled())
          oldBmp.recycle(); 
      } catch (Throwable t) {} 
  }
}
