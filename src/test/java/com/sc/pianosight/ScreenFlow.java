package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import app.dispatch.NsdChatClient;
import app.dispatch.TagQueue;
import app.midi.AppSettings;
import app.midi2.MidiController;
import app.musicxml.ScoreImporter;
import app.musicxml.SongLibrary;
import app.notation.Clef;
import app.notation.Harmony;
import app.notation.Measure;
import app.notation.NoteChord;
import app.notation.NoteType;
import app.notation.Score;
import app.notation.Staff;

import com.sc.pianosightfree.R;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tests' helper: starts the app as Android does, opens its screens from the Intents it starts, builds the test
 * songs, draws, and answers document pickers and dialogs as the user does.
 */
public final class ScreenFlow {
    /** The file that the stand-in synthesizer logs each event to (PIANOSIGHT_SYNTH_LOG). */
    public static final String SYNTH_LOG = "target/synth.log";

    /** A one-bar piano song in G major (one sharp) that a test saves among the user's songs: G4 A4 B4 F5 (sounding F#5)
     *  in the right hand, C3 C3 D3 C3 in the left hand's bass clef. */
    private static final String SHORT_SONG = "<ss version=\"4.3\" name=\"Short\" tempo=\"120\" use-pickup-measure=\"false\" tone=\"a\">"
            + "<ts v=\"4/4\"/><sf><lf>9</lf><cf>10</cf><ssz>5</ssz><sh>105</sh><qn>40</qn><nsp>20</nsp><bts v=\"2/4\"/></sf><tts>"
            + staff("G", false, "lmnr") + staff("F", true, "oopo") + "</tts></ss>";

    private static String staff(String clef, boolean leftHand, String notes) {
        StringBuilder xml = new StringBuilder("<tt clef=\"" + clef + "\" instrument=\"Piano\" instrument-id=\"1\" tone=\"a\" is-accompany=\""
                + leftHand + "\" transposing-semitone=\"0\"><ms><m cl=\"" + clef + "\" to=\"a\" te=\"120\" bl=\"final\"><ts v=\"4/4\"/><bts v=\"2/4\"/><ns>");
        for (char note : notes.toCharArray()) {
            xml.append("<s t=\"q\"><n d=\"").append(note).append("\"/></s>");
        }
        return xml.append("</ns></m></ms></tt>").toString();
    }

    /** Starts the launcher from its Intent as in a new process: the app's statics as a fresh start has them. */
    public static WelcomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Android hands every app its native library folder; under Robolectric it is the stand-in synthesizer's.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        AppSettings.firstStartTime = -1; // the launcher loads the settings again
        ReflectionHelpers.setStaticField(SongLibrary.class, "instance", null);
        TagQueue.innerS = null;
        NsdChatClient.instance = null;
        MidiController.instance = null;
        return start(WelcomeActivity.class, app.getPackageManager().getLaunchIntentForPackage("com.sc.pianosightfree")).get();
    }

    /** Builds the screen from the Intent and runs what it posts to the main looper. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** A screen that no screen of the app starts, built from the Intent that its caller would start. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        return start(screen, new Intent(from, screen)).get();
    }

    /** The screen that the activity started last, built from its Intent. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " was not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent).get();
    }

    public static <T extends Activity> T click(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return next(from, screen);
    }

    /** Clicks a row of the screen's expandable list, as a tap on its label does. */
    public static void clickRow(Activity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.listView);
        list.getExpandableListAdapter().getChildView(group, child, false, null, list)
                .findViewById(R.id.expandedListItem).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The song screen that from started, once its loading thread has handed it the song. */
    public static SongDetailActivity openSong(Activity from) throws Exception {
        return loaded(next(from, SongDetailActivity.class));
    }

    /** The song screen for the title, started from from as the song library starts a song of its free group. */
    public static SongDetailActivity openSong(Activity from, String title) throws Exception {
        AppSettings.songTitle = title;
        AppSettings.songFolderName = null;
        AppSettings.hasPurchased = true;
        return loaded(open(from, SongDetailActivity.class));
    }

    /** The launcher, then the song screen for the title. */
    public static SongDetailActivity openSong(String title) throws Exception {
        return openSong(launch(), title);
    }

    /** Saves the short song among the user's songs, then opens it. */
    public static SongDetailActivity openShortSong() throws Exception {
        return openUserSong("Short", SHORT_SONG);
    }

    /** Saves the song file's XML among the user's songs under the title, then opens it. */
    public static SongDetailActivity openUserSong(String title, String xml) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Program Data");
        folder.mkdirs();
        Files.write(new File(folder, title).toPath(), xml.getBytes("UTF-8"));
        return openSong(title);
    }

    /** Waits until the song has loaded; the synthesizer's log then starts afresh. */
    private static SongDetailActivity loaded(SongDetailActivity song) throws Exception {
        waitFor(() -> song.currentSong != null);
        Files.deleteIfExists(Paths.get(SYNTH_LOG));
        return song;
    }

    /** The keys the synthesizer was told to sound on the channel, in order. */
    public static List<Integer> notesOn(int channel) throws IOException {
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

    /** Presses and releases the view with a finger, as its touch handler sees it. */
    public static void tap(View view) {
        tap(view, 4, 4);
    }

    /** Presses and releases the view with a finger at the point of the view. */
    public static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The web view shows the page, an asset that the app ships. */
    public static void assertShows(WebView view, String page) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("file:///android_asset/" + page, url);
        RuntimeEnvironment.getApplication().getAssets().open(page).close();
    }

    /** The bundled song Ode to Joy, read from the app's assets. */
    public static Score bundledSong() throws Exception {
        return ScoreImporter.parseSong(new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("songs/Ode to Joy"), "UTF-8")));
    }

    /** A copy of the bundled song under the title, saved among the user's songs (in the folder, unless null). */
    public static void saveUserSong(String title, String folder) {
        Score song = SongLibrary.getInstance().findSong("Ode to Joy", null);
        song.title = title;
        if (folder != null) {
            SongLibrary.getInstance().setLibraryName(folder);
        }
        SongLibrary.saveSong(song, folder, true);
    }

    /**
     * The bundled song with a bass staff (a copy in the F clef, locked to the first as piano staves are), four beamed
     * eighths, a tie, lyrics and a chord symbol in its first bar.
     */
    public static Score twoStaffSong() throws Exception {
        Score score = bundledSong();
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

    /** Lays the view out at the size and draws it into a bitmap. */
    public static Bitmap draw(View view, int width, int height) {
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

    /** The dark pixels of the PDF page's picture in the rows top..bottom. */
    public static int ink(PDPage page, int top, int bottom) throws IOException {
        PDResources resources = page.getResources();
        BufferedImage image = ((PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next())).getImage();
        int width = image.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, image.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(image.getRGB(0, 0, width, image.getHeight(), null, 0, width), 0, width, 0, 0, width, image.getHeight());
        return ink(bitmap, 0, width, top, bottom);
    }

    /** A document of the device as the system's picker hands it on: a content Uri with a display name. */
    public static Uri document(String name, InputStream content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Uri.parse("content://com.sc.pianosightfree.email.file.provider/" + Uri.encode(name));
    }

    /** Answers the document Intent the activity started last (OPEN_ or CREATE_DOCUMENT) with the Uri; returns that Intent. */
    public static Intent pick(Activity activity, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        return Intent.ACTION_CHOOSER.equals(request.getAction()) ? request.getParcelableExtra(Intent.EXTRA_INTENT) : request;
    }

    /** The dialog shown last that is still open, else null. */
    private static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** The message of the open dialog, else null. */
    public static String message() {
        return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Presses a button of the open dialog, as the user does. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void pressOk() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the program's threads until the open dialog shows the message. */
    public static void awaitMessage(String message) throws InterruptedException {
        waitFor(() -> message.equals(message()));
    }

    /** Lets the program's threads run for a while, running what they post to the main looper. */
    public static void run(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 25) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the program's threads run until done holds; fails when ten seconds have not been enough. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            run(25);
        }
        assertTrue("still waiting after ten seconds", done.getAsBoolean());
    }
}
