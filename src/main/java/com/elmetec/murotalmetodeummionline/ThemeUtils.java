package com.elmetec.murotalmetodeummionline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and theme references from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour an attribute names (a colour state list gives its default colour); 0 when the
     * theme doesn't set it.
     */
    public static int resolveColorAttr(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The theme an attribute refers to, or 0.
     */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getPrimaryColor(Context context) {
        return resolveColorAttr(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the primary colour when it has none.
     */
    public static int getSecondaryColor(Context context, int primaryColor) {
        int color = resolveColorAttr(context, android.R.attr.textColorSecondary);
        return color != 0 ? color : primaryColor;
    }
}
