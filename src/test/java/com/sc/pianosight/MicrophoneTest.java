/*
 * Robolectric test that replaces the microphone with a sine generator and has the song screen's
 * pitch detector score five sung notes. The static heard field chooses the note; the detector's
 * reads run off the test thread, which is why heard is volatile. After each note the test waits
 * until countdownTicks changes, then sends silence, and finally expects 80% with one incorrect
 * note.
 */
package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioRecord;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

/** Notes sung or played to the microphone are detected and scored. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    /** The note the microphone hears, as a MIDI note; 0 is silence. */
    static volatile int heard;
    /**
     * A running sample index kept across reads, so the sine continues without a jump in phase from
     * one buffer to the next.
     */
    static long sample;

    /** The microphone: a sine at the frequency of the note in heard, read in real time. */
    static int sing(AudioRecord record, short[] data, int offset, int size) {
        int rate = record.getSampleRate();
        // Equal temperament from A4: 440 · 2^((n − 69) / 12), so 69 gives 440 Hz, 81 gives 880 Hz
        // and 60 gives about 261.6 Hz.
        double frequency = 440 * Math.pow(2, (heard - 69) / 12.0);
        for (int i = 0; i < size; i++, sample++) {
            // Amplitude 8000 of the 16-bit range; when heard is 0 the buffer is all zeros.
            data[offset + i] = heard == 0 ? 0 : (short) (8000 * Math.sin(2 * Math.PI * frequency * sample / rate));
        }
        try {
            // The read takes as long as the audio it returns, for example 4410 samples at 44100 Hz
            // sleep 100 ms, so the detector is fed at real-time pace.
            Thread.sleep(size * 1000L / rate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    @Test
    public void sungNotesAreDetectedAndScored() throws Exception {
        // The source is installed before the song screen opens, so every AudioRecord the screen
        // makes reads from sing.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return sing(record, data, offset, size);
            }
        });
        SongDetailActivity screen = ScreenFlow.openShortSong();
        // Permission is granted before practice starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        screen.btnPracticePressed(null);
        screen.listenToMicroSwitch.setChecked(true);
        screen.btnPracticeFreeTimePressed(null);
        // G, a wrong C, then A, B and F sharp.
        int[] sung = {67, 60, 69, 71, 78};
        // The loop stops early once the detector is gone.
        for (int i = 0; i < sung.length && screen.pitchDetector != null; i++) {
            heard = sung[i];
            int pressed = screen.countdownTicks;
            // Waits up to 200 × 25 ms = 5 s for countdownTicks to change, then 100 ms of silence
            // separates the next note.
            for (int wait = 0; wait < 200 && screen.countdownTicks == pressed; wait++) {
                ScreenFlow.run(25);
            }
            heard = 0;
            ScreenFlow.run(100);
        }
        assertEquals(View.VISIBLE, screen.resultContainer.getVisibility());
        // Four of the five notes match, 4 / 5 = 80%, and the wrong C counts once.
        assertEquals("Your score: 80%", screen.scoreText.getText().toString());
        assertEquals("Incorrect notes: 1", screen.incorrectNotesText.getText().toString());
        assertNull(screen.pitchDetector);
    }
}
