/*
 * Reads the style of one screen part from a JSON object, treating a null object as empty. Missing
 * numbers become 0, a missing margin or padding becomes an all-zero Rect, and missing strings and
 * a missing textSize become null. Only for strings and text size can a caller tell "unset" from a
 * real value, because a width of 0 looks the same as no width.
 */
package com.linecorp.pion.promotion.model.layout;

import android.graphics.Rect;

import org.json.JSONObject;

import lombok.Data;

/**
 * One part of a promotion screen as the UI configuration gives it. Sizes are in dp; a part that the
 * configuration leaves out is empty.
 */
@Data
public class Component {
    private Rect margin;
    private Rect padding;
    private int width;
    private int height;
    private String backgroundColor;
    private String backgroundImage;
    private int cornerRadius;
    private String borderColor;
    private int borderWidth;
    private String image;
    private Float textSize;
    private String textStyle;
    private String textColor;
    private String checkedImage;
    private String uncheckedImage;

    public Component(JSONObject json) {
        JSONObject part = json == null ? new JSONObject() : json;
        margin = rect(part.optJSONObject("margin"));
        padding = rect(part.optJSONObject("padding"));
        width = part.optInt("width");
        height = part.optInt("height");
        backgroundColor = text(part, "backgroundColor");
        backgroundImage = text(part, "backgroundImage");
        cornerRadius = part.optInt("cornerRadius");
        borderColor = text(part, "borderColor");
        borderWidth = part.optInt("borderWidth");
        image = text(part, "image");
        // has is true for a key holding JSON null as well, and in that case optDouble gives NaN.
        textSize = part.has("textSize") ? (float) part.optDouble("textSize") : null;
        textStyle = text(part, "textStyle");
        textColor = text(part, "textColor");
        checkedImage = text(part, "checkedImage");
        uncheckedImage = text(part, "uncheckedImage");
    }

    private static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so either gives null rather
        // than the text "null" that optString would return.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Rect rect(JSONObject json) {
        if (json == null) {
            return new Rect();
        }
        // Sides that are missing read as 0, e.g. {"left":8} gives Rect(8, 0, 0, 0).
        return new Rect(json.optInt("left"), json.optInt("top"), json.optInt("right"), json.optInt("bottom"));
    }
}
