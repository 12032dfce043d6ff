package com.linecorp.projectr;

import java.util.Locale;

/**
 * Addresses of the game's web servers, one per phase. The one setting, the system property
 * "lgpjr.web.host", says where they run; by default this machine.
 */
public class HostUrl {
    private static final String HOST = System.getProperty("lgpjr.web.host", "http://localhost");

    public static String getCookieUrl(String phase) {
        return HOST + "/" + (phase == null ? "" : phase.toLowerCase(Locale.ENGLISH));
    }
}
