/*
 * The player's track source: STREAM for any context, the enum's only value.
 */
package com.elmetec.murotalmetodeummionline;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaylistSource getPlayerSource(Context context) {
        return PlaylistSource.STREAM;
    }
}
