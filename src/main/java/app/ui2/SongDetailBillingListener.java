package app.ui2;

import app.dispatch.DiscoveryCallback;
import app.task2.TaskDispatcher;

import com.sc.pianosight.SongDetailActivity;

/**
 * Class discovery callbacks for the song detail screen; only found classes are acted on.
 */
public final class SongDetailBillingListener implements DiscoveryCallback {
    public final SongDetailActivity activity;

    public SongDetailBillingListener(SongDetailActivity songDetailActivity) {
        this.activity = songDetailActivity;
    }

    @Override
    public void onServiceFound(String str) {
        this.activity.uiHandler.post(new TaskDispatcher(14, this, str));
    }

    /**
     * A search that found no class needs no action here.
     */
    @Override
    public void onDiscoveryTimeout() {
    }
}
