package com.elmetec.murotalmetodeummionline;

/**
 * Where the player takes its tracks from.
 */
public enum PlaylistSource {
    STREAM
}
