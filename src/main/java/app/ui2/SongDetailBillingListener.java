package app.ui2;

import app.dispatch.DiscoveryCallback;
import app.task2.TaskDispatcher;

import com.sc.pianosight.SongDetailActivity;

/**
 * Billing callbacks for the song detail screen; only errors are acted on.
 */
public final class SongDetailBillingListener implements DiscoveryCallback {
    public final SongDetailActivity activity;

    public SongDetailBillingListener(SongDetailActivity songDetailActivity) {
        this.activity = songDetailActivity;
    }

    @Override
    public void onBillingError(String str) {
        this.activity.uiHandler.post(new TaskDispatcher(14, this, str));
    }

    /**
     * A successful connection needs no action here.
     */
    @Override
    public void onBillingConnected() {
    }
}
