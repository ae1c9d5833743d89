package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import app.midi.ScoreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher opens from its Intent with settings loaded and the free version's licence state. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherOpensInTheFreeVersion() {
        WelcomeActivity activity = ScreenFlow.launch();

        assertFalse(ScoreHelper.isPremiumLocked());
        assertFalse(ScoreHelper.isOfflineAllowed());
        assertEquals(activity.getString(com.sc.pianosightfree.R.string.free_version),
                activity.fullVersionStatusText.getText().toString());
        assertEquals(View.VISIBLE, activity.purchaseButton.getVisibility());
    }
}
