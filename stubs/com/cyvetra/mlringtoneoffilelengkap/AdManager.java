/*
 * Stand-in for the ad service. The app's ad library is not part of this build, so this class
 * keeps the screens' calls and shows no ads: the container stays empty.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the container; leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads; does nothing. */
    public static void resume() {
    }
}
