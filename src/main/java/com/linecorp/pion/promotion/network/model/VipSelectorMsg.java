/*
 * Parses the VIP selector's JSON answer: "data" gives the region and geo country, and each key of
 * "promotion", a region name, maps to the string naming that region's promotion server.
 */
package com.linecorp.pion.promotion.network.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The VIP selector's answer: the user's region and the promotion server of each region.
 */
@Data
@AllArgsConstructor
public class VipSelectorMsg {
    private Data data;
    private Map<String, String> promotion;

    /**
     * Written in full because inside this class the simple name Data means the nested class, not
     * the Lombok annotation.
     */
    @lombok.Data
    @AllArgsConstructor
    public static class Data {
        private String region;
        private String geoCountry;
    }

    public static VipSelectorMsg fromJson(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        JSONObject data = json.getJSONObject("data");
        JSONObject domains = json.getJSONObject("promotion");
        Map<String, String> promotion = new HashMap<>();
        for (Iterator<String> regions = domains.keys(); regions.hasNext(); ) {
            String region = regions.next();
            promotion.put(region, domains.getString(region));
        }
        // A missing region throws JSONException, while optString turns a missing geoCountry into
        // an empty string.
        return new VipSelectorMsg(new Data(data.getString("region"), data.optString("geoCountry")), promotion);
    }
}
