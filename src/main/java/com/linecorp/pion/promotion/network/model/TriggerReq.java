package com.linecorp.pion.promotion.network.model;

import lombok.Builder;
import lombok.Data;

/**
 * An inspect request: which promotions a trigger has for this user and device.
 */
@Data
@Builder
public class TriggerReq {
    private String trigger;
    private String userKey;
    private String advertisingId;
    private String language;
    private String osType;
    private String country;
    private String appId;
    private String region;
    private Long screenWidth;
    private Long screenHeight;
    private Float scale;
    private String trackingId;
    private String trackingLinkId;
}
