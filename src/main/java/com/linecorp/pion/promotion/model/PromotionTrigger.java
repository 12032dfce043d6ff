package com.linecorp.pion.promotion.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The stored state of one promotion of a trigger: when it was last shown and whether the user hid
 * it.
 */
@Data
@AllArgsConstructor
public class PromotionTrigger {
    private String trigger;
    private Template template;
    private Long lastAccessTimestamp;
    private Boolean hide;
}
