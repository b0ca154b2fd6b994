package elnevo.interred.de.apppublishing.utils;

import android.graphics.Bitmap;

import android.util.LruCache;

/**
 * ImageLoader's memory cache of decoded bitmaps; the size is counted in kilobytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache(int maxSizeInKilobytes) {
        super(maxSizeInKilobytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
