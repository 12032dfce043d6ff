/*
 * Builds one promotion record from a server JSON object and keeps the nested frame object as its
 * JSON text.
 */
package com.linecorp.pion.promotion.model;

import org.json.JSONObject;

import java.io.Serializable;

import lombok.Data;

/**
 * One promotion that the server found for a trigger.
 */
@Data
public class Template implements Serializable {
    private String promotionId;
    private String channel;
    private String type;
    private String frameType;
    private String frameJson;
    private String defaultLanguage;

    public static Template fromJson(JSONObject json) {
        Template template = new Template();
        template.promotionId = json.optString("promotionId");
        // channel, frameType and frame stay null when they are missing or JSON null, whereas
        // promotionId, type and defaultLanguage fall back to empty strings.
        template.channel = json.isNull("channel") ? null : json.optString("channel");
        template.type = json.optString("type");
        template.frameType = json.isNull("frameType") ? null : json.optString("frameType");
        template.frameJson = json.isNull("frame") ? null : json.optJSONObject("frame").toString();
        template.defaultLanguage = json.optString("defaultLanguage");
        return template;
    }
}
