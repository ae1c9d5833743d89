package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import app.midi.ScoreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the launcher opens from its Intent with settings loaded and the free version's licence state. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherOpensInTheFreeVersion() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sc.pianosightfree");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(ScoreHelper.isPremiumLocked());
        assertFalse(ScoreHelper.isOfflineAllowed());
        assertEquals(activity.getString(com.sc.pianosightfree.R.string.free_version),
                activity.fullVersionStatusText.getText().toString());
        assertEquals(View.VISIBLE, activity.purchaseButton.getVisibility());
    }
}
