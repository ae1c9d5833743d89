/*
 * Adds a rounded, coloured label over one on-screen piano key and animates it vertically for two
 * seconds. It is built with the key position, optional text, a style byte and a colour index, and
 * each run adds one label.
 */
package app.ui2;

import android.graphics.drawable.GradientDrawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.anim.FadeOutListener;

import com.sc.pianosight.SongDetailActivity;

public final class FloatingLabelAnimator implements Runnable {
    public final SongDetailActivity activity;
    public final int position;
    public final String text;
    /**
     * Style 1 selects the white-key colour variant passed to getKeyPosition.
     */
    public final byte style;
    public final int colorIndex;

    public FloatingLabelAnimator(SongDetailActivity activity, int position, String text, byte style, int colorIndex) {
        this.activity = activity;
        this.position = position;
        this.text = text;
        this.style = style;
        this.colorIndex = colorIndex;
    }

    @Override
    public final void run() {
        SongDetailActivity view = this.activity;
        ImageView keyImage = (ImageView) view.keyViews.get(this.position);
        // A position with no key view adds no label.
        if (keyImage != null) {
            RelativeLayout.LayoutParams keyParams = (RelativeLayout.LayoutParams) keyImage.getLayoutParams();
            int margin = keyParams.leftMargin;
            int width = keyParams.width;
            // The label height is 20 dp in pixels, for example 40 px at density 2.0. Its width and
            // left margin copy the key's, so it lines up over that key.
            int labelHeight = (int) (20.0f * SongDetailActivity.density);
            TextView label = new TextView(view);
            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(width, labelHeight);
            labelParams.leftMargin = margin;
            labelParams.topMargin = 0;
            // Null or empty text gives a bare coloured tag. Otherwise the text is 12 dp and
            // centred (unit 1 is dip, alignment 4 is center).
            if (this.text != null && this.text.length() > 0) {
                label.setText(this.text);
                label.setTextSize(1, 12.0f);
                label.setTextAlignment(4);
            }
            boolean isWhite = this.style == 1;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(15.0f);
            drawable.setColor(view.getKeyPosition(this.colorIndex, isWhite));
            label.setBackground(drawable);
            view.hintPanel.addView(label, labelParams);
            // Moves translationY linearly to currentBeat minus the label height over 2000 ms, and
            // FadeOutListener, given the label, receives the animation callbacks.
            label.animate().translationY(view.currentBeat - labelHeight).setInterpolator(new LinearInterpolator()).setDuration((int) 2000.0f).setListener(new FadeOutListener(label, 2));
        }
    }
}
