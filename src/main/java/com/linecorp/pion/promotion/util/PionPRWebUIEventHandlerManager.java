package com.linecorp.pion.promotion.util;

import com.linecorp.pion.promotion.channel.WebUIEventHandler;

/**
 * Holds the web UI event handler that the app registered, which shows the promotion page's
 * dialogs.
 */
public class PionPRWebUIEventHandlerManager {
    private static volatile WebUIEventHandler handler;

    public static void createInstance(WebUIEventHandler eventHandler) {
        handler = eventHandler;
    }

    public static WebUIEventHandler getHandler() {
        return handler;
    }
}
