package com.linecorp.pion.promotion.model;

/**
 * A deeplink that waits for initialize.
 */
public class PendingDeeplink {
}
