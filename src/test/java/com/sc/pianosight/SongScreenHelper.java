package com.sc.pianosight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.midi.AppSettings;
import app.musicxml.ScoreImporter;
import app.notation.Clef;
import app.notation.Harmony;
import app.notation.Measure;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.notation.Score;
import app.notation.Staff;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Opens the song screen as the song library does, and builds the two-staff song of the staff and PDF tests. */
public final class SongScreenHelper {

    /** The welcome screen first, then the song screen for a song of the free group, as SongsActivity opens it. */
    public static SongDetailActivity open(String title) throws InterruptedException {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        Robolectric.buildActivity(WelcomeActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sc.pianosightfree")).setup();
        ShadowLooper.idleMainLooper();
        AppSettings.lastExportPath = null;
        AppSettings.hasPurchased = true;
        AppSettings.userDisplayName = title;
        SongDetailActivity activity = Robolectric.buildActivity(SongDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class)).setup().get();
        // The song loads on a thread of the screen's own, which posts the staves to the main looper.
        for (int wait = 0; wait < 100 && activity.staffViews.isEmpty(); wait++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    /**
     * The bundled song with a bass staff (a copy in the F clef, locked to the first as piano staves are), four beamed
     * eighths, a tie, lyrics and a chord symbol in its first bar.
     */
    public static Score twoStaffSong() throws Exception {
        Score score = ScoreImporter.parseSong(new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("songs/Ode to Joy"), "UTF-8")));
        Staff treble = (Staff) score.tracks.get(0);
        Staff bass = new Staff(treble);
        bass.locked = true;
        for (Object bar : bass.bars) {
            ((Measure) bar).clef = Clef.F;
            for (Object chord : ((Measure) bar).notes) {
                ((NoteChord) chord).clef = Clef.F;
            }
        }
        score.tracks.add(bass);
        Measure first = (Measure) treble.bars.get(0);
        for (int index = 3; index >= 2; index--) {
            NoteChord quarter = (NoteChord) first.notes.get(index);
            quarter.duration = NoteType.EIGHTH;
            NoteChord eighth = new NoteChord(quarter);
            eighth.measure = first;
            first.notes.add(index + 1, eighth);
        }
        ((NoteChord) first.notes.get(1)).sloped = true;
        String[] words = {"Freu-", "de,", "schö-", "ner"};
        for (int index = 0; index < words.length; index++) {
            ((NoteChord) first.notes.get(index)).lyrics.add(words[index]);
        }
        Harmony harmony = new Harmony(5);
        harmony.rootStep = "C";
        ((NoteChord) first.notes.get(0)).chordSymbol = harmony;
        return score;
    }

    /** Lays the view out at its layout size and draws it into a bitmap. */
    public static Bitmap draw(View view) {
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The dark pixels of the bitmap in the columns left..right (exclusive) and rows top..bottom. */
    public static int ink(Bitmap bitmap, int left, int right, int top, int bottom) {
        int count = 0;
        for (int x = Math.max(0, left); x < Math.min(right, bitmap.getWidth()); x++) {
            for (int y = Math.max(0, top); y < Math.min(bottom, bitmap.getHeight()); y++) {
                int pixel = bitmap.getPixel(x, y);
                if ((pixel >>> 24) > 128 && (pixel & 0xff) < 128) {
                    count++;
                }
            }
        }
        return count;
    }
}
