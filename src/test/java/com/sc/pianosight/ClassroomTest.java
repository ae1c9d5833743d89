package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.dispatch.NsdChatClient;
import app.dispatch.TagQueue;
import app.midi.AppSettings;
import app.musicxml.SongLibrary;
import app.notation.Score;
import app.notation.Staff;

import classroom.ClassClientService;
import classroom.ClassServerService;

import com.sc.pianosightfree.R;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 19: a teacher's class and a student in one process, over NSD (Robolectric records its
 * listeners, the test fires them) and real sockets on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WelcomeActivity welcome;
    private ServiceController<ClassServerService> server;

    /** The teacher creates class "Piano 1" from the welcome screen's account menu; its first imported song is one bar of Ode to Joy. */
    @Before
    public void createClass() throws Exception {
        TagQueue.innerS = null;
        NsdChatClient.instance = null;
        AppSettings.firstStartTime = -1;
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Score tiny = SongLibrary.getInstance().findSong("Ode to Joy", null);
        for (Object staff : tiny.tracks) {
            ((Staff) staff).bars.subList(1, ((Staff) staff).bars.size()).clear();
        }
        tiny.title = "Tiny";
        SongLibrary.saveSong(tiny, null, true);
        welcome.findViewById(R.id.btnLeftMenu).performClick();
        welcome.findViewById(R.id.btnCreateClass).performClick();
        welcome.classNameField.setText("Piano 1");
        welcome.findViewById(R.id.btnOkCreateClass).performClick();
        server = Robolectric.buildService(ClassServerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void stopClass() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void studentJoinsFromWelcomeGetsTheSentSongAndLeavesWhenTheClassCloses() throws Exception {
        welcome.findViewById(R.id.btnJoinClass).performClick();
        findClass();
        welcome.studentNameField.setText("Anna");
        welcome.findViewById(R.id.btnOkChooseClass).performClick();
        Robolectric.buildService(ClassClientService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        resolveClass();
        await(() -> TagQueue.getInstance().students.contains("Anna"));

        // The account menu, closed and opened again, offers to manage the class.
        welcome.findViewById(R.id.btnLeftMenu).performClick();
        welcome.findViewById(R.id.btnLeftMenu).performClick();
        assertEquals(View.VISIBLE, welcome.manageClassButton.getVisibility());
        welcome.manageClassButton.performClick();
        ManageClassActivity manage = Robolectric.buildActivity(ManageClassActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        View row = manage.studentsAdapter.getChildView(0, 0, true, null, manage.studentsList);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.tvStudentName)).getText().toString());
        manage.findViewById(R.id.btnSelectAll).performClick();
        manage.sendExercisesButton.performClick();
        UserImportedSongsActivity songs = Robolectric.buildActivity(UserImportedSongsActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        songs.songList.getExpandableListAdapter().getChildView(0, 0, true, null, songs.songList).findViewById(R.id.expandedListItem).performClick();
        songs.findViewById(R.id.btnSendExercises).performClick();
        awaitMessage(songs.getString(R.string.send_exercises_succeed));
        assertTrue(new File(app.getFilesDir(), "Program Data/User imported songs/Tiny").isFile());

        manage.closeClassButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        server.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
        server.destroy();
        server = null;
        await(() -> NsdChatClient.getInstance().socket == null && TagQueue.getInstance().className == null);
    }

    @Test
    public void studentJoinsFromTheSongScreenAndSendsAResultThatPracticeHistoryShows() throws Exception {
        AppSettings.userDisplayName = "Tiny";
        AppSettings.lastExportPath = null;
        AppSettings.hasPurchased = true;
        SongDetailActivity song = Robolectric.buildActivity(SongDetailActivity.class, new Intent(app, SongDetailActivity.class)).setup().get();
        await(() -> song.currentSong != null);
        song.findViewById(R.id.rbRightHand).performClick();
        song.findViewById(R.id.btnPracticeFreeTime).performClick();
        for (int i = 0; i < 4; i++) {
            View key = (View) song.keyViews.get((Integer) song.songPlayer.leftPitches.get(0) - song.baseNote);
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, song.resultContainer.getVisibility());

        song.hintButton.performClick();
        findClass();
        song.searchEditText.setText("Ben");
        song.findViewById(R.id.btnOkChooseClass).performClick();
        resolveClass();
        await(() -> TagQueue.getInstance().students.contains("Ben"));
        song.hintButton.performClick();
        awaitMessage(song.getString(R.string.send_result_succeed));
        assertEquals(Arrays.asList(100), TagQueue.getInstance().studentScores.get("Ben"));

        welcome.findViewById(R.id.btnPracticeHistory).performClick();
        PracticeHistoryActivity history = Robolectric.buildActivity(PracticeHistoryActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Ben"), history.adapter.studentNames);
        assertEquals(Arrays.asList(100), history.adapter.scores);
    }

    /** NSD finds the class the teacher advertises. */
    private void findClass() throws InterruptedException {
        ClassServerService service = server.get();
        await(() -> service.registration != null && shadowOf(service.nsdManager).getRegisteredServiceInfo(service.registration) != null);
        NsdManager nsd = NsdChatClient.getInstance().nsdManager;
        shadowOf(nsd).getDiscoveryListeners("_nsdchat._tcp").get(0)
                .onServiceFound(shadowOf(service.nsdManager).getRegisteredServiceInfo(service.registration));
        ShadowLooper.idleMainLooper();
    }

    /** NSD resolves the chosen class to the teacher's socket on this machine. */
    private void resolveClass() {
        NsdChatClient client = NsdChatClient.getInstance();
        NsdServiceInfo info = (NsdServiceInfo) client.services.get(client.serviceName);
        info.setHost(InetAddress.getLoopbackAddress());
        shadowOf(client.nsdManager).getResolveListeners(info).get(0).onServiceResolved(info);
        ShadowLooper.idleMainLooper();
    }

    private void awaitMessage(String message) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
