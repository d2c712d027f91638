/*
 * Resolves the app's display name in two steps: getAppNameResId reads the label's string resource
 * id from the application info, and getAppName turns such an id into text.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Context;

/**
 * The app's name, used by the screens for the "Listening to %s" share text.
 */
public final class AppColors {

    private AppColors() {
    }

    /** Returns the string resource of the app's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** Returns the app's name from the resource given by getAppNameResId. */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
