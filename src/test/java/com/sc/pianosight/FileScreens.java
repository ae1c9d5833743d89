package com.sc.pianosight;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.musicxml.SongLibrary;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the song screens as the program does and answers their document pickers as Android would. */
final class FileScreens {

    /** The launcher, started first as on the device, with the song library of a fresh install. */
    static WelcomeActivity welcome() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        Field instance = SongLibrary.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sc.pianosightfree");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return welcome;
    }

    /** The screen that the activity started last, built from the Intent it started. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " was not started", intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A document of the device as the system's picker hands it on: a content Uri with a display name. */
    static Uri document(String name, InputStream content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Uri.parse("content://com.sc.pianosightfree.email.file.provider/" + Uri.encode(name));
    }

    static Uri resource(String name) throws Exception {
        return document(name, FileScreens.class.getResourceAsStream("/import/" + name));
    }

    /** Answers the document Intent the activity started last (OPEN_ or CREATE_DOCUMENT) with the Uri; returns that Intent. */
    static Intent pick(Activity activity, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        return Intent.ACTION_CHOOSER.equals(request.getAction()) ? request.getParcelableExtra(Intent.EXTRA_INTENT) : request;
    }

    /** Lets the program's background thread end and its posts to the main looper run. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The dialog shown last that is still open, else null. */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static String message() {
        return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Presses a button of the open dialog, as the user does. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pressOk() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The row of the song in the (expanded) list, laid out as on the screen. */
    static View row(ExpandableListView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(com.sc.pianosightfree.R.id.expandedListItem);
            if (label != null && title.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the song's title in the list. */
    static void tap(ExpandableListView list, String title) {
        row(list, title).findViewById(com.sc.pianosightfree.R.id.expandedListItem).performClick();
    }
}
