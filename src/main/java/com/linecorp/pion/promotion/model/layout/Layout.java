/*
 * Builds a Component for each screen part from the same-named key of one JSON object. Because a
 * missing part still yields a default Component, every getter returns a non-null value.
 */
package com.linecorp.pion.promotion.model.layout;

import org.json.JSONObject;

import lombok.Getter;

/**
 * How one frame type looks: a component for each part of the promotion screen.
 */
@Getter
public class Layout {
    private final Component window;
    private final Component root;
    private final Component header;
    private final Component footer;
    private final Component webView;
    private final Component backButton;
    private final Component closeButton;
    private final Component showCheckbox;
    private final Component titleLabel;
    private final Component titleImage;

    public Layout(JSONObject json) {
        // A null layout, such as LayoutConfigure passes for a frame type it lacks, is read as an
        // empty object.
        JSONObject parts = json == null ? new JSONObject() : json;
        // optJSONObject gives null for a missing key or a value that is not an object, and
        // Component turns that null into defaults.
        window = new Component(parts.optJSONObject("window"));
        root = new Component(parts.optJSONObject("root"));
        header = new Component(parts.optJSONObject("header"));
        footer = new Component(parts.optJSONObject("footer"));
        webView = new Component(parts.optJSONObject("webView"));
        backButton = new Component(parts.optJSONObject("backButton"));
        closeButton = new Component(parts.optJSONObject("closeButton"));
        showCheckbox = new Component(parts.optJSONObject("showCheckbox"));
        titleLabel = new Component(parts.optJSONObject("titleLabel"));
        titleImage = new Component(parts.optJSONObject("titleImage"));
    }
}
