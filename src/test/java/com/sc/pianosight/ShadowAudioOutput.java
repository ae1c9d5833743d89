// Stand-in for the audio output property (the primary output's buffer size in frames) that Robolectric leaves empty.
package com.sc.pianosight;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/** The device's audio output, which Robolectric leaves without a buffer size: 256 frames, as on a phone. */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioOutput extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 256;
    }
}
