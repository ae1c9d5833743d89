package com.sc.pianosight;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.midi.AppSettings;
import app.ui2.BaseActivity;
import app.ui2.LessonVideoReadyListener;

import com.sc.pianosightfree.R;

/**
 * The music theory page of one lesson, chosen by the lessons screens through AppSettings:
 * themeName ("Lesson N"), zoomLevel (its group index), selectedInstrument (1 the adult course, 2
 * the advanced one) and childrenCourse (the children's course). The page is an HTML asset; the
 * lesson's video, when the app has one, plays under it and waitingLayout shows until it is ready.
 */
public class MusicTheoryActivity extends BaseActivity {
    public RelativeLayout waitingLayout;
    public WebView theoryView;
    public VideoView videoView;

    public MusicTheoryActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_theory);

        String lessonKey = AppSettings.themeName;
        ((TextView) findViewById(R.id.tvScreenTitle)).setText(lessonKey);
        waitingLayout = (RelativeLayout) findViewById(R.id.loWaiting);
        theoryView = (WebView) findViewById(R.id.wvTheory);
        videoView = (VideoView) findViewById(R.id.videoView);

        // The children's, adult and advanced courses keep their pages in separate folders.
        String course = AppSettings.childrenCourse ? "children_lessons" : AppSettings.selectedInstrument == 1 ? "lessons" : "advanced_lessons";
        String page = lessonKey.replace(' ', '_');
        theoryView.loadUrl("file:///android_asset/" + course + "/" + getString(R.string.app_language) + "/" + page + ".html");

        // The video is the raw resource named after the course and page, for example lessons_lesson_1.
        int videoId = getResources().getIdentifier(course + "_" + page.toLowerCase(), "raw", getPackageName());
        if (videoId == 0) {
            videoView.setVisibility(View.GONE);
            waitingLayout.setVisibility(View.GONE);
            return;
        }
        // Mode 0 logs the advanced course's video events; the adult and children's courses use
        // the other mode.
        int mode = AppSettings.selectedInstrument == 2 && !AppSettings.childrenCourse ? 0 : 1;
        videoView.setOnPreparedListener(new LessonVideoReadyListener(this, mode));
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + videoId));
        videoView.start();
    }

    public void btnHomePressed(View view) {
        finish();
    }
}
