/*
 * Turns the server's inspect answer into a template list and a ConfigMsg, keeping the order of the
 * "templates" array and reading orientation from the "config" object.
 */
package com.linecorp.pion.promotion.network.model;

import com.linecorp.pion.promotion.model.Template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The server's answer to an inspect request: the templates that a trigger has.
 */
@Data
public class InspectResponse {
    private final ConfigMsg configMsg;
    private final List<Template> templateList;

    /**
     * A missing "templates", "config" or "orientation" key makes the get calls throw
     * JSONException, so no partial response is returned.
     */
    public static InspectResponse fromJson(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        List<Template> templates = new ArrayList<>();
        JSONArray array = json.getJSONArray("templates");
        for (int i = 0; i < array.length(); i++) {
            templates.add(Template.fromJson(array.getJSONObject(i)));
        }
        return new InspectResponse(new ConfigMsg(json.getJSONObject("config").getString("orientation")), templates);
    }
}
