/*
 * Reads the accent colour from a context's theme, or formats a colour as hex text.
 */
package com.elmetec.murotalmetodeummionline;

import android.content.Context;

/**
 * The theme's accent colour.
 */
public final class ThemeColorUtils {

    private ThemeColorUtils() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColorAttr(context, R.attr.colorAccent);
    }

    /**
     * The colour as text, "#RRGGBB".
     */
    public static String getAccentColor(Context context, int color) {
        // Drops the alpha byte before formatting, so 0xFF3F51B5 becomes "#3F51B5".
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
