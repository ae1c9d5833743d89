/*
 * Turns a seek bar's progress into the value shown beside it on the settings screen, then asks the
 * activity to redraw its preview. The mode given at construction picks one of five bars, each with
 * its own offset or scale, and modes 4 and above all go to the staff height bar. Touch start and
 * stop are ignored, and fromUser is never checked, so progress set from code updates the label and
 * the preview as well.
 */
package app.ui2;

import android.widget.SeekBar;

import com.sc.pianosight.SettingActivity;

public final class SettingSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;

    public final SettingActivity activity;

    public SettingSeekBarListener(final SettingActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                        final boolean fromUser) {
        switch (mode) {
            case 0: onBarFirst(seekBar, progress, fromUser);
                break;
            case 1: onBarSecond(seekBar, progress, fromUser);
                break;
            case 2: onBarThird(seekBar, progress, fromUser);
                break;
            case 3: onBarFourth(seekBar, progress, fromUser);
                break;
            default: onBarFifth(seekBar, progress, fromUser);
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }

    private void onBarFirst(final SeekBar bar, final int progress,
                                        final boolean fromUser) {
        final SettingActivity activity = this.activity;

        // The offset of 9 makes progress 0 read 9 and progress 5 read 14; the chord bar below uses
        // the same offset.
        activity.lyricFontSizeValue.setText(String.valueOf(progress + 9));
        activity.updatePreview();
    }

    private void onBarSecond(final SeekBar bar, final int progress,
                                        final boolean fromUser) {
        final SettingActivity activity = this.activity;

        activity.chordFontSizeValue.setText(String.valueOf(progress + 9));
        activity.updatePreview();
    }

    private void onBarThird(final SeekBar bar, final int progress,
                                        final boolean fromUser) {
        final SettingActivity activity = this.activity;

        // Progress 0 reads 20 and progress 10 reads 30.
        activity.noteSpaceValue.setText(String.valueOf(progress + 20));
        activity.updatePreview();
    }

    private void onBarFourth(final SeekBar bar, final int progress,
                                        final boolean fromUser) {
        final SettingActivity activity = this.activity;

        // Progress 0 reads 4.
        activity.staffSizeValue.setText(String.valueOf(progress + 4));
        activity.updatePreview();
    }

    private void onBarFifth(final SeekBar bar, final int progress,
                                        final boolean fromUser) {
        final SettingActivity activity = this.activity;

        // Steps of 15 starting at 75: progress 0 reads 75 and progress 3 reads 120.
        activity.staffHeightValue.setText(String.valueOf((progress * 15) + 75));
        activity.updatePreview();
    }
}
