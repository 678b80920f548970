/*
 * Reports the player type, which is always STREAM whatever the context holds.
 */
package com.ixdaren.acc;

import android.content.Context;

final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
