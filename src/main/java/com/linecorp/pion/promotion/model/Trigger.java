/*
 * Holds a promotion ID, its template, a last-access timestamp and a hide value, with Lombok
 * generating accessors, equality and a builder.
 */
package com.linecorp.pion.promotion.model;

import lombok.Data;

@Data
public class Trigger {
    public static final int SHOW = 0;
    public static final int HIDE = 1;

    private String promotionId;

    private Template template;

    private String lastAccessTimestamp;

    /**
     * Boxed, so it stays null when not set.
     */
    private Integer hide;

    @lombok.Builder
    public Trigger(String promotionId, Template template, String lastAccessTimestamp, Integer hide) {
        this.promotionId = promotionId;
        this.template = template;
        this.lastAccessTimestamp = lastAccessTimestamp;
        this.hide = hide;
    }

    /**
     * Declaring the four-argument constructor removes Java's implicit no-argument one, so it is
     * restored here; it leaves every field null.
     */
    public Trigger() {
    }
}
