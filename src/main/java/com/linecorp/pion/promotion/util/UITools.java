/*
 * Turns promotion frame types, orientations and view names into resource ids of the app's own
 * package by looking each one up by name at run time, so a name with no resource gives 0 rather
 * than failing.
 */
package com.linecorp.pion.promotion.util;

import android.content.Context;

import com.linecorp.pion.promotion.Promotion;

import java.util.Locale;

/**
 * Finds the promotion screen's resources by name.
 */
public class UITools {
    private final Context context;

    public UITools(Context context) {
        this.context = context;
    }

    /** pionpr_board, pionpr_poster_landscape, ...: one layout per frame type and orientation. */
    public int getLayoutId(Promotion.FrameType frameType, Promotion.Orientation orientation) {
        // Locale.ENGLISH keeps the lowercase name the same on every device locale. For example, a
        // frame type named POSTER in landscape gives "pionpr_poster_landscape", and in portrait
        // gives "pionpr_poster".
        String name = "pionpr_" + frameType.name().toLowerCase(Locale.ENGLISH)
                + (orientation == Promotion.Orientation.LANDSCAPE ? "_landscape" : "");
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * Looks up view ids by name in the same way as the layout lookup, so a missing name gives 0.
     */
    public int getId(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
