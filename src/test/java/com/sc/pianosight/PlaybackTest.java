package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import app.midi.AppSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 5: playback of the song screen, through its buttons, to the synthesizer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** Waits up to ten seconds until the synthesizer has sounded that many notes. */
    private static List<Integer> waitForNotes(int count) throws Exception {
        for (int i = 0; i < 400 && ScreenFlow.notesOn(0).size() < count; i++) {
            ScreenFlow.run(25);
        }
        return ScreenFlow.notesOn(0);
    }

    @Test
    public void playPauseResumeAndStopWithTempoAndMixer() throws Exception {
        SongDetailActivity screen = ScreenFlow.openSong("Ode to Joy");
        screen.btnTempoPressed(null);
        screen.tempoSeekBar.setProgress(170);
        screen.btnSoundPressed(null);
        ((SeekBar) ((LinearLayout) screen.handsContainer.getChildAt(0)).getChildAt(1)).setProgress(100);
        ((SeekBar) ((LinearLayout) screen.handsContainer.getChildAt(1)).getChildAt(1)).setProgress(50);
        screen.btnSoundPressed(null);
        int cursorStart = ((RelativeLayout.LayoutParams) screen.cursorView.getLayoutParams()).leftMargin;

        screen.btnPlayPressed(null);
        List<Integer> played = waitForNotes(4);
        assertEquals(Arrays.asList(64, 64, 65, 67), played.subList(0, 4));
        assertEquals(200, screen.currentSong.tempo);
        assertEquals(60000f / 200 / screen.songPlayer.beatDivisor, screen.songPlayer.msPerTick, 1);
        assertTrue(ScreenFlow.notesOn(9).contains(56));
        String log = new String(Files.readAllBytes(Paths.get(ScreenFlow.SYNTH_LOG)));
        assertTrue(log.contains("noteOn 0 64 45\n"));
        assertEquals(View.VISIBLE, screen.cursorView.getVisibility());
        assertTrue(((RelativeLayout.LayoutParams) screen.cursorView.getLayoutParams()).leftMargin > cursorStart);

        screen.btnPausePressed(null);
        int paused = ScreenFlow.notesOn(0).size();
        ScreenFlow.run(800);
        assertEquals(paused, ScreenFlow.notesOn(0).size());

        screen.btnPlayPressed(null);
        int[] ode = {64, 64, 65, 67, 67, 65, 64, 62, 60, 60, 62, 64};
        List<Integer> resumed = waitForNotes(paused + 1);
        assertTrue(resumed.size() > paused);
        assertEquals(ode[paused], (int) resumed.get(paused));

        screen.btnStopPressed(null);
        assertNull(screen.songPlayer);
        assertEquals(View.GONE, screen.cursorView.getVisibility());
        assertTrue(new String(Files.readAllBytes(Paths.get(ScreenFlow.SYNTH_LOG))).endsWith("stopSynthesizer 0 0 0\n"));

        // Play after Stop starts the song again from its beginning.
        int stopped = ScreenFlow.notesOn(0).size();
        screen.btnPlayPressed(null);
        assertEquals(Arrays.asList(64, 64, 65, 67), waitForNotes(stopped + 4).subList(stopped, stopped + 4));
        screen.btnStopPressed(null);
    }

    @Test
    public void loopRepeatsTheSongInItsKeyUntilItIsTurnedOff() throws Exception {
        SongDetailActivity screen = ScreenFlow.openShortSong();
        screen.btnSoundPressed(null);
        LinearLayout loopRow = (LinearLayout) screen.handsContainer.getChildAt(screen.handsContainer.getChildCount() - 1);
        ((Switch) loopRow.getChildAt(1)).setChecked(true);
        screen.btnSoundPressed(null);

        screen.btnPlayPressed(null);
        assertEquals(Arrays.asList(67, 69, 71, 78, 67), waitForNotes(5).subList(0, 5));
        assertEquals(Arrays.asList(48, 48, 50, 48), ScreenFlow.notesOn(1).subList(0, 4));
        ((Switch) loopRow.getChildAt(1)).setChecked(false);
        ScreenFlow.waitFor(() -> screen.songPlayer == null);
        assertNull(screen.songPlayer);
        assertEquals(8, ScreenFlow.notesOn(0).size());
        assertEquals(View.GONE, screen.cursorView.getVisibility());
    }

    @Test
    public void playbackMode1StartsTheMidiFilesRenderedForEachColumn() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SongDetailActivity screen = ScreenFlow.openShortSong();
        AppSettings.playbackMode = 1;
        try {
            screen.btnPlayPressed(null);
            waitForNotes(2);
            List firstColumn = (List) screen.songPlayer.noteGrid.get(0);
            List<MediaPlayer> players = (List<MediaPlayer>) screen.songPlayer.cachedTieMap.get(firstColumn);
            assertEquals(1, players.size());
            assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(0)).getState());
            screen.btnStopPressed(null);
        } finally {
            AppSettings.playbackMode = 0;
        }
    }
}
