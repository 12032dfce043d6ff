package com.linecorp.pion.promotion.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Opens links of the promotion page outside it.
 */
public class LinkActionManager {
    /** Schemes that the promotion page loads itself. */
    public static final List<String> ALLOW_SCHEMES = Arrays.asList("http", "https");

    /** Opens the url where an app takes it; throws ActivityNotFoundException where none does. */
    public static void openDeeplink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new ActivityNotFoundException("No activity opens " + url);
        }
        context.startActivity(intent);
    }
}
