/*
 * Holds the string fields that a VIP selector request is built from through the Lombok builder;
 * any field not set on the builder stays null.
 */
package com.linecorp.pion.promotion.network.model;

import lombok.Builder;
import lombok.Data;

/**
 * What the VIP selector is asked with.
 */
@Data
@Builder
public class VipSelectorParameter {
    private String osType;
    private String device;
    private String market;
    private String module;
    private String moduleVersion;
    private String mc;
    private String appId;
    private String appVersion;
    private String platformVersion;
    private String lang;
    private String country;
    private String userHash;
}
