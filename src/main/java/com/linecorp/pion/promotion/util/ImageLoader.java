package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.linecorp.pion.promotion.imagecache.ImageCacheManager;

/**
 * Loads the images that the UI configuration names, through the image cache.
 */
public class ImageLoader {
    /** The app's drawable of that name, or null when it has none. */
    public static Drawable loadFromDrawable(Context context, String name) {
        ImageCacheManager cache = ImageCacheManager.getInstance();
        Drawable drawable = cache == null ? null : cache.get(name);
        if (drawable != null) {
            return drawable;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            return null;
        }
        drawable = context.getResources().getDrawable(id, context.getTheme());
        if (cache != null) {
            cache.put(name, drawable);
        }
        return drawable;
    }
}
