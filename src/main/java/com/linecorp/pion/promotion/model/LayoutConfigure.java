package com.linecorp.pion.promotion.model;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.model.layout.Layout;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * The UI configuration: one layout per frame type, keyed by the frame type's name.
 */
public class LayoutConfigure {
    /** Header height in dp where the configuration gives none. */
    public static final int HEADER_HEIGHT = 44;

    private final Map<Promotion.FrameType, Layout> layouts = new EnumMap<>(Promotion.FrameType.class);

    public LayoutConfigure(JSONObject json) {
        for (Promotion.FrameType frameType : Promotion.FrameType.values()) {
            layouts.put(frameType, new Layout(json.optJSONObject(frameType.name())));
        }
    }

    public Layout getLayout(Promotion.FrameType frameType) {
        return layouts.get(frameType);
    }
}
