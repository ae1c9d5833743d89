// Stand-in for the YouTube Android Player API's YouTubePlayerFragment (not on Maven Central): there is no YouTube service to play in, so initialization always fails.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.youtube.player.internal.YouTubePlayerHandle;

public class YouTubePlayerFragment extends Fragment {

    /**
     * Told how initializing the player went.
     */
    public interface Listener {
        void onInitializationSuccess(YouTubePlayerHandle player);

        void onInitializationFailure();
    }

    /**
     * The developer key.
     */
    public String n;
    public Listener o;

    /**
     * The player's area: empty, since no video plays.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Initializes the player with the developer key n and tells o how it went.
     */
    public void a() {
        if (o != null) {
            o.onInitializationFailure();
        }
    }
}
