/*
 * Reads the player type from the default shared preferences.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** Returns the stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string matches no PlayerType
        // constant name exactly.
        return PlayerType.valueOf(name);
    }
}
