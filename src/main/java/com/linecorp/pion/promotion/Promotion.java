package com.linecorp.pion.promotion;

import android.os.Build;

/**
 * Names the promotion module shares with its callers and its server.
 */
public class Promotion {
    public static final String ANDROID_PLATFORM_VERSION = Build.VERSION.RELEASE;

    public enum Phase {
        ALPHA, BETA, RC, REAL
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public enum FrameType {
        BOARD, POSTER, FULL_BOARD
    }

    public enum TemplateType {
        BANNER_LIST
    }
}
