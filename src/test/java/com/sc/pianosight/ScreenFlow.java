package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.sc.pianosightfree.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Steps of the screen tests: the launcher started, and the next screen opened from the Intent a click started. */
final class ScreenFlow {

    static WelcomeActivity launch() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sc.pianosightfree");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The screen that the last click on from started, built from its Intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static <T extends Activity> T click(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return next(from, screen);
    }

    /** Clicks a row of the screen's expandable list, as a tap on its label does. */
    static void clickRow(Activity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.listView);
        list.getExpandableListAdapter().getChildView(group, child, false, null, list)
                .findViewById(R.id.expandedListItem).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The song screen that from started, once its loading thread has handed it the song. */
    static SongDetailActivity openSong(Activity from) throws InterruptedException {
        SongDetailActivity song = next(from, SongDetailActivity.class);
        for (int i = 0; i < 100 && song.currentSong == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(song.currentSong);
        return song;
    }

    static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 4, 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 4, 4, 0));
    }

    /** The web view shows the page, an asset that the app ships. */
    static void assertShows(WebView view, String page) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("file:///android_asset/" + page, url);
        RuntimeEnvironment.getApplication().getAssets().open(page).close();
    }
}
