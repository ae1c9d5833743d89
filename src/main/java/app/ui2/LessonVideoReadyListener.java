/*
 * Hides the waiting overlay once a lesson video has prepared, then logs a per-lesson analytics
 * event keyed on the current theme name. Mode 0 checks only lessons 1 to 4. Other modes also cover
 * lessons 24 and 40 and switch to the children's-course event names when that course is active. A
 * theme name with no matching case logs nothing.
 */
package app.ui2;

import android.media.MediaPlayer;
import android.view.View;

import app.midi.AppSettings;

import com.sc.pianosight.MusicTheoryActivity;

public final class LessonVideoReadyListener implements MediaPlayer.OnPreparedListener {
    /**
     * 0 selects the short lesson list and ignores childrenCourse, and any other value uses the
     * full branch.
     */
    public final int mode;
    public final MusicTheoryActivity activity;

    public LessonVideoReadyListener(MusicTheoryActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        switch (this.mode) {
            case 0: {
                // The overlay is hidden before the name checks, so it disappears whatever the
                // theme name is.
                activity.waitingLayout.setVisibility(View.GONE);
                // Comparing from the literal means a null themeName matches no lesson instead of
                // throwing.
                if ("Lesson 1".equals(AppSettings.themeName)) {
                    AppSettings.logEvent("Lesson_1_video_loaded");
                } else if ("Lesson 2".equals(AppSettings.themeName)) {
                    AppSettings.logEvent("Lesson_2_video_loaded");
                } else if ("Lesson 3".equals(AppSettings.themeName)) {
                    AppSettings.logEvent("Lesson_3_video_loaded");
                } else if ("Lesson 4".equals(AppSettings.themeName)) {
                    AppSettings.logEvent("Lesson_4_video_loaded");
                }
                break;
            }
            default: {
                activity.waitingLayout.setVisibility(View.GONE);
                // In the children's course only lessons 1, 3 and 5 log, and they use the "_ch_" event
                // names. Lessons 2 and 4 log nothing in that case.
                if (AppSettings.childrenCourse) {
                    if ("Lesson 1".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_1_ch_video_loaded");
                    } else if ("Lesson 3".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_3_ch_video_loaded");
                    } else if ("Lesson 5".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_5_ch_video_loaded");
                    }
                } else {
                    // Outside the children's course, lessons 1 to 4 log the same events as mode 0,
                    // and lessons 24 and 40 add their own events.
                    if ("Lesson 1".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_1_video_loaded");
                    } else if ("Lesson 2".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_2_video_loaded");
                    } else if ("Lesson 3".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_3_video_loaded");
                    } else if ("Lesson 4".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_4_video_loaded");
                    } else if ("Lesson 24".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_24_video_loaded");
                    } else if ("Lesson 40".equals(AppSettings.themeName)) {
                        AppSettings.logEvent("Lesson_40_video_loaded");
                    }
                }
                break;
            }
        }
    }
}
