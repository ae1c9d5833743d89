package app.ui2;

import android.view.View;
import android.widget.ImageView;

import com.sc.pianosight.SongDetailActivity;

import java.util.TimerTask;

/**
 * A timer task that shows or hides the image view on the UI thread.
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
		this.activity.uiHandler.post(() -> {
			if (DelayedImageTask.this.visible) {
				DelayedImageTask.this.imageView
						.setVisibility(View.VISIBLE);
			} else {
				DelayedImageTask.this.imageView.setVisibility(View.GONE);
			}
		});
	}
}
