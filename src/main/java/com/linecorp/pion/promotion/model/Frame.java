/*
 * Reads the title text from a frame JSON string. A null string throws JSONException, and a missing
 * title gives empty text.
 */
package com.linecorp.pion.promotion.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The frame that the server gives a promotion screen.
 */
public class Frame {
    private final String titleText;

    public Frame(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("No frame");
        }
        titleText = new JSONObject(json).optString("titleText");
    }

    public String getTitleText() {
        return titleText;
    }
}
