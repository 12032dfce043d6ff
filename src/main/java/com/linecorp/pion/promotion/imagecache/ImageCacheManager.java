package com.linecorp.pion.promotion.imagecache;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the images a promotion screen has loaded, so each is read once while screens show. Every
 * get hands out a fresh drawable of the kept image, as views must not share one drawable.
 */
public class ImageCacheManager {
    private static volatile ImageCacheManager instance;

    private final Map<String, Drawable.ConstantState> images = new HashMap<>();

    public static synchronized ImageCacheManager createInstance(Context context) {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    public static ImageCacheManager getInstance() {
        return instance;
    }

    public synchronized Drawable get(String name) {
        Drawable.ConstantState image = images.get(name);
        return image == null ? null : image.newDrawable();
    }

    public synchronized void put(String name, Drawable drawable) {
        Drawable.ConstantState image = drawable.getConstantState();
        if (image != null) {
            images.put(name, image);
        }
    }

    public synchronized void destroy() {
        images.clear();
        instance = null;
    }
}
