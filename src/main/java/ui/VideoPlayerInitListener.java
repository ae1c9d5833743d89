package ui;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.internal.YouTubePlayerHandle;
import com.sc.pianosight.SongDetailActivity;

/**
 * Keeps the YouTube player once it is ready, so the next press of the video button on the song
 * screen plays on it. When it cannot be made, the video stays reachable through the "watch on
 * YouTube" button of the video panel.
 */
public final class VideoPlayerInitListener implements YouTubePlayerFragment.Listener {
    public final SongDetailActivity activity;

    public VideoPlayerInitListener(SongDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayerHandle player) {
        activity.youTubePlayer = player;
    }

    @Override
    public void onInitializationFailure() {
    }
}
