/*
 * A timer task that passes its work to the activity's UI handler as DispatchTask mode 2, so views
 * are not touched from the timer thread.
 */
package app.ui2;

import android.widget.ImageView;

import com.sc.pianosight.SongDetailActivity;

import java.util.TimerTask;

public final class ImageUpdateTask extends TimerTask {
    public final SongDetailActivity activity;
    public final ImageView imageView;

    public ImageUpdateTask(SongDetailActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        this.activity.uiHandler.post(new DispatchTask(this, 2));
    }
}
