package app.ui2;

import android.widget.ImageView;

import com.sc.pianosight.SongDetailActivity;

import java.util.TimerTask;

/**
 * A timer task that gives a pressed key its plain white (visible true) or black image back on the
 * UI thread.
 */
public final class DelayedImageTask extends TimerTask {

	public final SongDetailActivity activity;
	public final boolean visible;
	public final ImageView imageView;

	public DelayedImageTask(SongDetailActivity activity, boolean visible,
			ImageView imageView) {
		super();
		this.activity = activity;
		this.visible = visible;
		this.imageView = imageView;
	}

	@Override
	public final void run() {
		// DispatchTask kind 3 puts the plain white or black key image back on the UI thread.
		this.activity.uiHandler.post(new DispatchTask(this, 3));
	}
}
