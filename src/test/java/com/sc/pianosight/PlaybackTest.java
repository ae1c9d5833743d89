/*
 * Drives the song screen through its button handlers and checks what reaches the synthesizer by
 * reading the event log through ScreenFlow.notesOn. Each test opens a song with ScreenFlow, which
 * deletes the log once the song has loaded, so a list starts with that test's own notes. The test
 * then presses buttons and polls with waitForNotes or ScreenFlow.waitFor. Both sleep in 25 ms
 * steps and idle the main looper, so the player's threads and the UI updates they post both make
 * progress. Channel 0 carries the right hand and channel 1 the left.
 */
package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import app.midi.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Playback of the song screen, through its buttons, to the synthesizer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** Waits up to ten seconds until the synthesizer has sounded that many notes. */
    private static List<Integer> waitForNotes(int count) throws Exception {
        // At most 400 rounds of 25 ms, which is ten seconds. The method does not fail by itself: a
        // short list makes the caller's subList or assertion fail instead.
        for (int i = 0; i < 400 && ScreenFlow.notesOn(0).size() < count; i++) {
            ScreenFlow.run(25);
        }
        return ScreenFlow.notesOn(0);
    }

    @Test
    public void playPauseResumeAndStopWithTempoAndMixer() throws Exception {
        // Goes through launch, so the app's statics start fresh, and openSong marks the app as
        // purchased.
        SongDetailActivity screen = ScreenFlow.openSong("Ode to Joy");
        screen.btnTempoPressed(null);
        screen.tempoSeekBar.setProgress(170);
        // Opens the mixer, where each row of handsContainer holds its SeekBar at child 1. Row 0 is
        // set to 100 and row 1 to 50.
        screen.btnSoundPressed(null);
        ((SeekBar) ((LinearLayout) screen.handsContainer.getChildAt(0)).getChildAt(1)).setProgress(100);
        ((SeekBar) ((LinearLayout) screen.handsContainer.getChildAt(1)).getChildAt(1)).setProgress(50);
        screen.btnSoundPressed(null);
        int cursorStart = ((RelativeLayout.LayoutParams) screen.cursorView.getLayoutParams()).leftMargin;

        screen.btnPlayPressed(null);
        List<Integer> played = waitForNotes(4);
        // The first four melody notes, E4 E4 F4 G4, as MIDI keys.
        assertEquals(Arrays.asList(64, 64, 65, 67), played.subList(0, 4));
        assertEquals(200, screen.currentSong.tempo);
        // One beat at tempo 200 lasts 60000 / 200 = 300 ms, and a tick is that divided by
        // beatDivisor. The comparison allows 1 ms of rounding.
        assertEquals(60000f / 200 / screen.songPlayer.beatDivisor, screen.songPlayer.msPerTick, 1);
        assertTrue(ScreenFlow.notesOn(9).contains(56));
        // The whole log as text. Each event is a line of four space-separated fields, and this
        // test expects the first right-hand note with 45 as its last field.
        String log = new String(Files.readAllBytes(Paths.get(ScreenFlow.SYNTH_LOG)));
        assertTrue(log.contains("noteOn 0 64 45\n"));
        assertEquals(View.VISIBLE, screen.cursorView.getVisibility());
        assertTrue(((RelativeLayout.LayoutParams) screen.cursorView.getLayoutParams()).leftMargin > cursorStart);

        // Once paused, 800 ms of running must add no note at all.
        screen.btnPausePressed(null);
        int paused = ScreenFlow.notesOn(0).size();
        ScreenFlow.run(800);
        assertEquals(paused, ScreenFlow.notesOn(0).size());

        screen.btnPlayPressed(null);
        // The melody's first twelve keys. Resuming must sound ode[paused], the next note after the
        // pause, not the opening note again.
        int[] ode = {64, 64, 65, 67, 67, 65, 64, 62, 60, 60, 62, 64};
        List<Integer> resumed = waitForNotes(paused + 1);
        assertTrue(resumed.size() > paused);
        assertEquals(ode[paused], (int) resumed.get(paused));

        // Stop drops the player, hides the cursor and leaves the stopSynthesizer event as the last
        // line of the log.
        screen.btnStopPressed(null);
        assertNull(screen.songPlayer);
        assertEquals(View.GONE, screen.cursorView.getVisibility());
        assertTrue(new String(Files.readAllBytes(Paths.get(ScreenFlow.SYNTH_LOG))).endsWith("stopSynthesizer 0 0 0\n"));

        // Play after Stop starts the song again from its beginning.
        int stopped = ScreenFlow.notesOn(0).size();
        // Only the notes after the count taken at Stop are compared, because the log keeps the
        // first run's notes.
        screen.btnPlayPressed(null);
        assertEquals(Arrays.asList(64, 64, 65, 67), waitForNotes(stopped + 4).subList(stopped, stopped + 4));
        screen.btnStopPressed(null);
    }

    @Test
    public void loopRepeatsTheSongInItsKeyUntilItIsTurnedOff() throws Exception {
        // The short song plays four notes in each hand.
        SongDetailActivity screen = ScreenFlow.openShortSong();
        screen.btnSoundPressed(null);
        // The loop switch sits in the last row of the mixer, at child 1.
        LinearLayout loopRow = (LinearLayout) screen.handsContainer.getChildAt(screen.handsContainer.getChildCount() - 1);
        ((Switch) loopRow.getChildAt(1)).setChecked(true);
        screen.btnSoundPressed(null);

        screen.btnPlayPressed(null);
        // G4 A4 B4, then 78, the F sharp given by the key, and then 67 again: the second pass has
        // begun.
        assertEquals(Arrays.asList(67, 69, 71, 78, 67), waitForNotes(5).subList(0, 5));
        // The left hand sounds on channel 1.
        assertEquals(Arrays.asList(48, 48, 50, 48), ScreenFlow.notesOn(1).subList(0, 4));
        ((Switch) loopRow.getChildAt(1)).setChecked(false);
        // Turning looping off lets the current pass finish. The player then clears itself, so
        // exactly two passes of four right-hand notes, eight in all, are logged.
        ScreenFlow.waitFor(() -> screen.songPlayer == null);
        assertNull(screen.songPlayer);
        assertEquals(8, ScreenFlow.notesOn(0).size());
        assertEquals(View.GONE, screen.cursorView.getVisibility());
    }

    /** With hints shown, right-hand notes below C3 (B2 and A2, under the treble staff) sound and the song plays to its end. */
    @Test
    public void withHintsShownRightHandNotesBelowC3SoundToTheEnd() throws Exception {
        // The song is saved among the user's songs and then opened. The staves are built with this
        // class's staff helper.
        SongDetailActivity screen = ScreenFlow.openUserSong("Low", "<ss version=\"4.3\" name=\"Low\" tempo=\"120\" use-pickup-measure=\"false\" tone=\"0\">"
                + "<ts v=\"4/4\"/><sf><lf>9</lf><cf>10</cf><ssz>5</ssz><sh>105</sh><qn>40</qn><nsp>20</nsp><bts v=\"2/4\"/></sf><tts>"
                + staff("G", false, "<s t=\"q\"><n d=\"h\"/></s><s t=\"q\"><n d=\"6\"/></s><s t=\"q\"><n d=\"5\"/></s><s t=\"q\"><n d=\"h\"/></s>")
                + staff("F", true, "<s t=\"w\"><n d=\"o\"/></s>") + "</tts></ss>");

        screen.btnShowHintsPressed(null);
        screen.btnPlayPressed(null);
        // The whole channel-0 list is compared, so exactly these four notes must have sounded.
        assertEquals(Arrays.asList(60, 47, 45, 60), waitForNotes(4));
        // The song must reach its end on its own, which clears the player.
        ScreenFlow.waitFor(() -> screen.songPlayer == null);
        assertNull(screen.songPlayer);
    }

    /** Two bars in C major: C4 E4 G4 C5 | F4 A4 C5 F4 with the chord symbols C, G7 and F over a bass that holds C3 | F2. */
    private static final String CHORD_SONG = "<ss version=\"4.3\" name=\"Chords\" tempo=\"120\" use-pickup-measure=\"false\" tone=\"0\">"
            + "<ts v=\"4/4\"/><sf><lf>9</lf><cf>10</cf><ssz>5</ssz><sh>105</sh><qn>40</qn><nsp>20</nsp><bts v=\"2/4\"/></sf><tts>"
            + staff("G", false, "<s t=\"q\"><n d=\"h\"/><ch rn=\"C\"/></s><s t=\"q\"><n d=\"j\"/></s><s t=\"q\"><n d=\"l\"/></s>"
                    + "<s t=\"q\"><n d=\"o\"/><ch rn=\"G\" ct=\"dominant\"/></s>",
                    "<s t=\"q\"><n d=\"k\"/><ch rn=\"F\"/></s><s t=\"q\"><n d=\"m\"/></s><s t=\"q\"><n d=\"o\"/></s><s t=\"q\"><n d=\"k\"/></s>")
            + staff("F", true, "<s t=\"w\"><n d=\"o\"/></s>", "<s t=\"w\"><n d=\"k\"/></s>") + "</tts></ss>";

    /**
     * Wraps each bar's note XML in its own measure, giving every bar 4/4 and the clef. The
     * leftHand flag goes into is-accompany.
     */
    private static String staff(String clef, boolean leftHand, String... bars) {
        StringBuilder xml = new StringBuilder("<tt clef=\"" + clef + "\" instrument=\"Piano\" instrument-id=\"1\" tone=\"0\" is-accompany=\""
                + leftHand + "\" transposing-semitone=\"0\"><ms>");
        for (String bar : bars) {
            xml.append("<m cl=\"" + clef + "\" to=\"0\" te=\"120\"><ts v=\"4/4\"/><bts v=\"2/4\"/><ns>").append(bar).append("</ns></m>");
        }
        return xml.append("</ms></tt>").toString();
    }

    /** The program and the sounding keys (velocity above 0) of a MIDI file. */
    private static List<Integer> programAndKeys(File file) throws Exception {
        // Tracks and events are read in file order.
        List<Integer> found = new ArrayList<>();
        for (Track track : MidiSystem.getSequence(file).getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                if (track.get(i).getMessage() instanceof ShortMessage) {
                    ShortMessage message = (ShortMessage) track.get(i).getMessage();
                    // A program change counts only while the list is empty, so just the first one
                    // before any note is kept. A note-on with velocity 0 acts as a note-off and is
                    // skipped.
                    if (message.getCommand() == ShortMessage.PROGRAM_CHANGE && found.isEmpty()) {
                        found.add(message.getData1());
                    } else if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0) {
                        found.add(message.getData1());
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void playbackMode1StartsTheMidiFilesRenderedForEachColumn() throws Exception {
        // Each file that a player is made of, read as the player is made (by the number in its name, the order rendered).
        Map<Integer, List<Integer>> rendered = Collections.synchronizedSortedMap(new TreeMap<>());
        // Robolectric calls this provider when a MediaPlayer is given a data source. The file path
        // is read from the shadow's dataSource field.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = new File(Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath());
            try {
                // The key keeps only the digits of the file name, so the TreeMap sorts the files
                // in the order they were rendered.
                rendered.put(Integer.parseInt(file.getName().replaceAll("\\D", "")), programAndKeys(file));
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
            // Every file is reported as 500 ms long, with no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        SongDetailActivity screen = ScreenFlow.openUserSong("Chords", CHORD_SONG);
        // Set after the song opens and reset in finally, so other tests run in mode 0.
        AppSettings.playbackMode = 1;
        try {
            screen.btnPlayPressed(null);
            waitForNotes(2);
            // cachedTieMap holds the players built for each column of noteGrid. The first player
            // of the first column must already be playing.
            List<MediaPlayer> players = (List<MediaPlayer>) screen.songPlayer.cachedTieMap.get(screen.songPlayer.noteGrid.get(0));
            assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(0)).getState());
            waitForNotes(8);
            ScreenFlow.waitFor(() -> screen.songPlayer == null);
        } finally {
            AppSettings.playbackMode = 0;
        }
        // A chord symbol's file comes before its column's file.
        int chord = AppSettings.chordPlaybackSound;
        // Eleven files. The first bar gives six: four columns plus the C and G7 chords. The second
        // bar gives five: four columns plus the F chord. Chord files use the chord program, for
        // example C as 60 64 67 and G7 as 67 71 74 77. Column files use program 0, and the first
        // column of each bar adds the bass note, 48 and then 41.
        assertEquals(Arrays.asList(Arrays.asList(chord, 60, 64, 67), Arrays.asList(0, 60, 48), Arrays.asList(0, 64), Arrays.asList(0, 67),
                Arrays.asList(chord, 67, 71, 74, 77), Arrays.asList(0, 72), Arrays.asList(chord, 65, 69, 72), Arrays.asList(0, 65, 41),
                Arrays.asList(0, 69), Arrays.asList(0, 72), Arrays.asList(0, 65)), new ArrayList<>(rendered.values()));
    }
}
