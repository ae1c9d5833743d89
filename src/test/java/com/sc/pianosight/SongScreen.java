package com.sc.pianosight;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import app.midi.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: opens a song on the song screen as the program does, and reads what reached the synthesizer. */
final class SongScreen {
    static final String SYNTH_LOG = "target/synth.log";

    /** A one-bar piano song in G major (one sharp) that a test saves among the user's songs: G4 A4 B4 F5 (sounding F#5)
     *  in the right hand, C3 C3 D3 C3 in the left hand's bass clef. */
    static final String SHORT_SONG = "<ss version=\"4.3\" name=\"Short\" tempo=\"120\" use-pickup-measure=\"false\" tone=\"a\">"
            + "<ts v=\"4/4\"/><sf><lf>9</lf><cf>10</cf><ssz>5</ssz><sh>105</sh><qn>40</qn><nsp>20</nsp><bts v=\"2/4\"/></sf><tts>"
            + staff("G", false, "lmnr") + staff("F", true, "oopo") + "</tts></ss>";

    static String staff(String clef, boolean leftHand, String notes) {
        StringBuilder xml = new StringBuilder("<tt clef=\"" + clef + "\" instrument=\"Piano\" instrument-id=\"1\" tone=\"a\" is-accompany=\""
                + leftHand + "\" transposing-semitone=\"0\"><ms><m cl=\"" + clef + "\" to=\"a\" te=\"120\" bl=\"final\"><ts v=\"4/4\"/><bts v=\"2/4\"/><ns>");
        for (char note : notes.toCharArray()) {
            xml.append("<s t=\"q\"><n d=\"").append(note).append("\"/></s>");
        }
        return xml.append("</ns></m></ms></tt>").toString();
    }

    /** Starts the welcome screen, then the song screen for the title, and waits until the song has loaded. */
    static SongDetailActivity open(String title) throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        // Each test starts the app afresh, so the welcome screen loads the settings as in a new process.
        AppSettings.firstStartTime = -1;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AppSettings.userDisplayName = title;
        SongDetailActivity screen = Robolectric.buildActivity(SongDetailActivity.class,
                new Intent(welcome, SongDetailActivity.class)).setup().get();
        for (int i = 0; i < 200 && screen.loadingPanel.getVisibility() == View.VISIBLE; i++) {
            run(50);
        }
        Files.deleteIfExists(Paths.get(SYNTH_LOG));
        return screen;
    }

    /** Saves the short song among the user's songs, then opens it. */
    static SongDetailActivity openShortSong() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Program Data");
        folder.mkdirs();
        Files.write(new File(folder, "Short").toPath(), SHORT_SONG.getBytes("UTF-8"));
        AppSettings.lastExportPath = null;
        return open("Short");
    }

    /** Lets the player's threads run for a while, running what they post to the screen. */
    static void run(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 25) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits up to ten seconds until the synthesizer has sounded that many notes. */
    static List<Integer> waitForNotes(int count) throws Exception {
        for (int i = 0; i < 400 && notesOn(0).size() < count; i++) {
            run(25);
        }
        return notesOn(0);
    }

    /** The keys the synthesizer was told to sound on the channel, in order. */
    static List<Integer> notesOn(int channel) throws Exception {
        List<Integer> keys = new ArrayList<>();
        if (Files.exists(Paths.get(SYNTH_LOG))) {
            for (String line : Files.readAllLines(Paths.get(SYNTH_LOG))) {
                String[] event = line.split(" ");
                if (event[0].equals("noteOn") && Integer.parseInt(event[1]) == channel) {
                    keys.add(Integer.parseInt(event[2]));
                }
            }
        }
        return keys;
    }

    /** Presses and releases a view with the finger, as its touch handler sees it. */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The on-screen key of a MIDI note. */
    static View key(SongDetailActivity screen, int note) {
        return (View) screen.keyViews.get(note - screen.computeNoteLimit(screen.currentClef, screen.scrollOffset));
    }
}
