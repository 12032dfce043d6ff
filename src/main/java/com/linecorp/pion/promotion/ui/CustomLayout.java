/*
 * Border and corner-radius setters that the promotion layouts implement.
 */
package com.linecorp.pion.promotion.ui;

public interface CustomLayout {
    void setBorder(String color, int size);
    void setCornerRadius(int radius);
}
