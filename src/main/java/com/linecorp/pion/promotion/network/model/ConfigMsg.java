package com.linecorp.pion.promotion.network.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The app's promotion settings that come with an inspect answer.
 */
@Data
@AllArgsConstructor
public class ConfigMsg {
    private String orientation;
}
