/*
 * Reads the chosen PlayerType from this app's private preferences file, falling back to STREAM.
 */
package com.obmelix.nada.adzan.kids;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences
{
    private static final String PREFS_NAME = "com.obmelix.nada.adzan.kids.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields STREAM's name; a stored name matching no constant, e.g. "CACHE",
        // also yields STREAM through the catch.
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
