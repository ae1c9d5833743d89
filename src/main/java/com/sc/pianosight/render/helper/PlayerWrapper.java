package com.sc.pianosight.render.helper;

import android.media.MediaPlayer;

/**
 * Holds a MediaPlayer together with a duration value.
 */
class PlayerWrapper {
    /**
     * Public mutable fields; nothing here creates, fills or releases the player.
     */
    public MediaPlayer player;
    public int duration;
}
