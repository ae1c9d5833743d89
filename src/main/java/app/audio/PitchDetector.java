/*
 * Holds the state for detecting pitches from microphone input: an AudioRecord with a fixed sample
 * buffer, three match thresholds picked from AppSettings at construction, a note-frequency table
 * with major-scale offsets, and the counters and lists that scoring fills. The only behaviour
 * coded here is shutdown: stopRecording clears the flag, then stops and releases the recorder.
 */
package app.audio;

import android.media.AudioRecord;

import app.midi.AppSettings;

import com.sc.pianosight.SongDetailActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PitchDetector {
    /**
     * Atomic, so a clear made by stopRecording is seen by any other thread reading it. It is
     * cleared before the recorder is stopped.
     */
    public final AtomicBoolean recording = new AtomicBoolean(false);
    public AudioRecord audioRecord = null;
    public int bufferIndex = 0;
    /**
     * Room for 10000 16-bit samples, allocated once per detector and never resized.
     */
    public final short[] audioBuffer = new short[10000];
    public boolean singing;
    /**
     * Set once the song is known to use accidentals; without them only the notes of the major
     * scale are scored.
     */
    public boolean enabled;
    /**
     * Samples asked of the recorder on each read.
     */
    public int readSize;
    /**
     * Enables the extra test against a seventh of the period.
     */
    public boolean fineCheck;
    /**
     * Level of the frame whose notes were reported last.
     */
    public int lastAverage;
    public String timingLog = "";
    public final SongDetailActivity activity;

    public PitchDetector(SongDetailActivity activity) {
        this.activity = activity;

        // Any value other than 1 or 2, including 0, takes the last branch. Across the branches the
        // primary threshold rises 0.8, 0.9, 1.0 while the other two fall 0.6, 0.5, 0.4, and
        // secondary always equals tertiary.
        int configuration = AppSettings.noteRecognitionConfiguration;
        if (configuration == 1) {
            this.primaryThreshold = 0.8F;
            this.secondaryThreshold = 0.6F;
            this.tertiaryThreshold = 0.6F;
            this.enabled = true;
        } else if (configuration == 2) {
            this.primaryThreshold = 0.9F;
            this.secondaryThreshold = 0.5F;
            this.tertiaryThreshold = 0.5F;
            this.enabled = true;
        } else {
            this.primaryThreshold = 1.0F;
            this.secondaryThreshold = 0.4F;
            this.tertiaryThreshold = 0.4F;
            this.enabled = true;
        }
    }

    public final float primaryThreshold;

    public final float secondaryThreshold;

    public final float tertiaryThreshold;

    public final ArrayList notes = new ArrayList();

    public final ArrayList detectedNotes = new ArrayList();

    public final ArrayList frequencies = new ArrayList();

    public final ArrayList results = new ArrayList();

    public int peakLevel;

    public int noteIndex;

    public int frameCount;

    public int silentFrames;

    public int noiseFrames;

    public int sampleCount;

    public String lastNote = "";

    public int bestScore;

    public int totalScore;

    public long lastTime;

    public int hitCount;

    public int missCount;

    public int streak;

    public int readCount;

    public int offset;

    /**
     * 85 equal-tempered semitone frequencies in hertz, from 32.703 to 4186.01, with 440.00 at
     * index 45. An entry twelve places on is double, e.g. 32.703 at index 0 and 65.406 at index
     * 12.
     */
    public static final float[] noteFrequencies = {
            32.703f, 34.648f, 36.708f, 38.891f, 41.203f, 43.654f, 46.249f, 49.000f, 51.913f, 55.000f, 58.270f, 61.735f,
            65.406f, 69.296f, 73.416f, 77.782f, 82.407f, 87.307f, 92.499f, 97.999f, 103.83f, 110.00f, 116.54f, 123.47f,
            130.81f, 138.59f, 146.83f, 155.56f, 164.81f, 174.61f, 185.00f, 196.00f, 207.65f, 220.00f, 233.08f, 246.94f,
            261.63f, 277.18f, 293.66f, 311.13f, 329.63f, 349.23f, 369.99f, 392.00f, 415.30f, 440.00f, 466.16f, 493.88f,
            523.25f, 554.37f, 587.33f, 622.25f, 659.26f, 698.46f, 739.99f, 783.99f, 830.61f, 880.00f, 932.33f, 987.77f,
            1046.5f, 1108.73f, 1174.66f, 1244.51f, 1318.51f, 1396.91f, 1479.98f, 1567.98f, 1661.22f, 1760.0f, 1864.66f,
            1975.53f, 2093.0f, 2217.46f, 2349.32f, 2489.02f, 2637.02f, 2793.83f, 2959.96f, 3135.96f, 3322.44f, 3520.0f,
            3729.31f, 3951.07f, 4186.01f,
    };

    /**
     * Semitone steps from the tonic to the seven major-scale degrees. For example, index 0 plus 7
     * picks 49.000 from noteFrequencies.
     */
    public static final int[] majorScaleOffsets = {
            0, 2, 4, 5, 7, 9, 11
    };

    public final void stopRecording() {
        // With no recorder the call does nothing. Nulling the field after release means a second
        // call cannot touch a released recorder.
        if (audioRecord != null) {
            recording.set(false);

            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }
}
