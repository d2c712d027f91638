/*
 * Looks up theme attributes for a context, as resource ids or colors, and wraps a context in
 * another theme so the same lookups read that theme. Every color getter ends in one private
 * resolver that takes its own fallback.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors from themes, such as the toolbar theme named by R.attr.toolbar_theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Returns the resource id the theme attribute points at, 0 when the theme lacks it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the lookup follows references to the final value; on a false
        // return the TypedValue is left unset and 0 is returned.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Returns a context that uses the given theme on top of the context's own. */
    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Returns the theme's primary text color, -1 when absent. */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** Returns the theme's secondary text color, the fallback when absent. */
    public static int getSecondaryColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** Returns the color of the theme attribute, -1 when absent. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, -1);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // The array holds one attribute, so its color sits at index 0; the color is read before
        // recycle, after which the array must not be used.
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
