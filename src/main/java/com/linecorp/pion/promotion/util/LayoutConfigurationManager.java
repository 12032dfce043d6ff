/*
 * Keeps one process-wide LayoutConfigure parsed from JSON, plus helpers that copy a Component's
 * margin, padding, size, colour, images, corners and border onto views, turning dp into pixels.
 * The JSON comes from a string or an asset file. initConfig loads the bundled asset only while
 * nothing is loaded, so it never replaces a configuration loaded earlier, whereas any later load
 * replaces the current one.
 */
package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.model.LayoutConfigure;
import com.linecorp.pion.promotion.model.layout.Component;
import com.linecorp.pion.promotion.ui.CustomLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the UI configuration of the promotion screens and applies its parts to their views. A view
 * that a frame type drops comes as null and is skipped.
 */
public class LayoutConfigurationManager {
    /** The configuration that ships with the module, in the app's assets. */
    private static final String DEFAULT_CONFIGURATION = "pion_promotion_layout.json";
    /**
     * Built when the class loads, so sharedInstance never returns null.
     */
    private static final LayoutConfigurationManager INSTANCE = new LayoutConfigurationManager();

    /**
     * Null until a load succeeds; a parse failure leaves the previous configuration, because the
     * field is assigned only after parsing completes.
     */
    private LayoutConfigure layoutConfigure;

    public enum Direction {
        ALL, TOP, LEFT, RIGHT
    }

    public enum SizeType {
        HEIGHT, BOTH
    }

    public static LayoutConfigurationManager sharedInstance() {
        return INSTANCE;
    }

    /** Takes the default configuration unless one was registered. */
    public void initConfig(Context context) throws ConfigurationException {
        if (layoutConfigure == null) {
            loadJsonFromAssetFile(context, DEFAULT_CONFIGURATION);
        }
    }

    public LayoutConfigure getLayoutConfigure() {
        return layoutConfigure;
    }

    public void loadJsonFromAssetFile(Context context, String fileName) throws ConfigurationException {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                json.write(buffer, 0, n);
            }
            // Decoding once at the end, instead of per 4096-byte chunk, keeps UTF-8 characters
            // that are split across chunks intact.
            loadJsonFromCustom(context, json.toString("UTF-8"));
        } catch (IOException e) {
            // A read failure such as a missing asset becomes a ConfigurationException that names
            // the file.
            throw new ConfigurationException("[FAIL] Unable to read UI configuration file " + fileName + " : " + e.getMessage(), e);
        }
    }

    public void loadJsonFromCustom(Context context, String json) throws ConfigurationException {
        try {
            // Invalid JSON, or JSON that LayoutConfigure rejects with a JSONException, surfaces as
            // ConfigurationException.
            layoutConfigure = new LayoutConfigure(new JSONObject(json));
        } catch (JSONException e) {
            throw new ConfigurationException("[FAIL] Invalid UI configuration : " + e.getMessage(), e);
        }
    }

    private static int px(View view, int dp) {
        // The cast truncates: 15 dp at density 1.5 is 22.5 and gives 22 px.
        return (int) (dp * view.getResources().getDisplayMetrics().density);
    }

    public void setMargin(View view, Component component, Direction direction) {
        if (view == null) {
            return;
        }
        // The view's layout params must carry margins, or this cast throws ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        Rect margin = component.getMargin();
        // ALL sets all four sides; LEFT, TOP or RIGHT sets only that side, and the bottom margin
        // is set only by ALL.
        if (direction == Direction.ALL || direction == Direction.LEFT) {
            params.leftMargin = px(view, margin.left);
        }
        if (direction == Direction.ALL || direction == Direction.TOP) {
            params.topMargin = px(view, margin.top);
        }
        if (direction == Direction.ALL || direction == Direction.RIGHT) {
            params.rightMargin = px(view, margin.right);
        }
        if (direction == Direction.ALL) {
            params.bottomMargin = px(view, margin.bottom);
        }
        // Setting the params back makes the view lay itself out again with the new values.
        view.setLayoutParams(params);
    }

    public void setPadding(View view, Component component) {
        if (view == null) {
            return;
        }
        Rect padding = component.getPadding();
        view.setPadding(px(view, padding.left), px(view, padding.top), px(view, padding.right), px(view, padding.bottom));
    }

    public void setSize(View view, Component component, SizeType sizeType) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A height or width of 0 or less keeps the current value, such as MATCH_PARENT; HEIGHT
        // never touches the width.
        if (component.getHeight() > 0) {
            params.height = px(view, component.getHeight());
        }
        if (sizeType == SizeType.BOTH && component.getWidth() > 0) {
            params.width = px(view, component.getWidth());
        }
        view.setLayoutParams(params);
    }

    public void setBackgroundColor(Context context, View view, Component component) {
        if (view != null && !TextUtils.isEmpty(component.getBackgroundColor())) {
            // parseColor throws IllegalArgumentException on a colour string it can't read.
            view.setBackgroundColor(Color.parseColor(component.getBackgroundColor()));
        }
    }

    public void setBackgroundImage(Context context, View view, Component component) {
        if (view != null && !TextUtils.isEmpty(component.getBackgroundImage())) {
            // An unknown drawable name makes loadFromDrawable return null, which clears the view's
            // background.
            view.setBackground(ImageLoader.loadFromDrawable(context, component.getBackgroundImage()));
        }
    }

    public void setCornerWithBorder(CustomLayout view, Component component) {
        if (view == null) {
            return;
        }
        // The radius is always applied, even when 0; setBorder is called only when a colour is
        // given, so otherwise the view keeps its current border.
        view.setCornerRadius(component.getCornerRadius());
        if (!TextUtils.isEmpty(component.getBorderColor())) {
            view.setBorder(component.getBorderColor(), component.getBorderWidth());
        }
    }

    public void setImage(Context context, ImageView view, String image) {
        if (view != null && !TextUtils.isEmpty(image)) {
            // As with backgrounds, an unknown name yields null and clears the image.
            view.setImageDrawable(ImageLoader.loadFromDrawable(context, image));
        }
    }
}
