/*
 * Robolectric tests in which the teacher's ClassServerService and a student's ClassClientService
 * run in one process. Before each test a one-bar song named Tiny is saved and the class Piano 1 is
 * created from the welcome screen. The server service is then started from the intent that the
 * welcome screen issued. findClass hands the registered service to the client's discovery
 * listener, and resolveClass points it at the loopback address. The tests cover joining from the
 * welcome screen and from the song screen, sending a song and a result, closing the class, and
 * opening old results when none are saved.
 */
package com.sc.pianosight;

import static com.sc.pianosight.ScreenFlow.awaitMessage;
import static com.sc.pianosight.ScreenFlow.clickRow;
import static com.sc.pianosight.ScreenFlow.launch;
import static com.sc.pianosight.ScreenFlow.next;
import static com.sc.pianosight.ScreenFlow.openSong;
import static com.sc.pianosight.ScreenFlow.pressOk;
import static com.sc.pianosight.ScreenFlow.tap;
import static com.sc.pianosight.ScreenFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.TextView;

import app.dispatch.NsdChatClient;
import app.dispatch.TagQueue;
import app.musicxml.SongLibrary;
import app.notation.ResultStore;
import app.notation.Score;
import app.notation.Staff;

import classroom.ClassClientService;
import classroom.ClassServerService;

import com.sc.pianosightfree.R;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A teacher's class and a student in one process, over NSD (Robolectric records its
 * listeners, the test fires them) and real sockets on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WelcomeActivity welcome;
    /**
     * Kept so stopClass can destroy the server; a test that destroys it itself sets the field to
     * null, so it is not destroyed twice.
     */
    private ServiceController<ClassServerService> server;

    /** The teacher creates class "Piano 1" from the welcome screen's account menu; its first imported song is one bar of Ode to Joy. */
    @Before
    public void createClass() throws Exception {
        welcome = launch();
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
        // getNextStartedService returns the intent that the welcome screen started; the service is
        // created from it and receives startCommand with start id 1.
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
        // The student's service is built from the intent that pressing OK started.
        Robolectric.buildService(ClassClientService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        resolveClass();
        waitFor(() -> TagQueue.getInstance().students.contains("Anna"));

        // The account menu, closed and opened again, offers to manage the class.
        welcome.findViewById(R.id.btnLeftMenu).performClick();
        welcome.findViewById(R.id.btnLeftMenu).performClick();
        assertEquals(View.VISIBLE, welcome.manageClassButton.getVisibility());
        welcome.manageClassButton.performClick();
        ManageClassActivity manage = next(welcome, ManageClassActivity.class);
        // The first child of the first group in the student list is expected to be Anna.
        View row = manage.studentsAdapter.getChildView(0, 0, true, null, manage.studentsList);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.tvStudentName)).getText().toString());
        manage.findViewById(R.id.btnSelectAll).performClick();
        manage.sendExercisesButton.performClick();
        UserImportedSongsActivity songs = next(manage, UserImportedSongsActivity.class);
        // The first imported song, Tiny, is chosen and sent to the selected students.
        clickRow(songs, 0, 0);
        songs.findViewById(R.id.btnSendExercises).performClick();
        awaitMessage(songs.getString(R.string.send_exercises_succeed));
        // Teacher and student share this app's files, so the song sent to the student appears in
        // its imported songs folder.
        assertTrue(new File(app.getFilesDir(), "Program Data/User imported songs/Tiny").isFile());

        manage.closeClassButton.performClick();
        pressOk();
        // Closing the class starts the server service again; its startCommand with start id 2 must
        // make the service stop itself.
        server.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
        server.destroy();
        server = null;
        // The student is expected to drop its socket and forget the class name once the class
        // closes.
        waitFor(() -> NsdChatClient.getInstance().socket == null && TagQueue.getInstance().className == null);
    }

    @Test
    public void studentJoinsFromTheSongScreenAndSendsAResultThatPracticeHistoryShows() throws Exception {
        SongDetailActivity song = openSong(welcome, "Tiny");
        song.findViewById(R.id.rbRightHand).performClick();
        song.findViewById(R.id.btnPracticeFreeTime).performClick();
        for (int i = 0; i < 4; i++) {
            // The key view's index is the pitch minus baseNote, e.g. pitch 64 with baseNote 48 is
            // key 16; four taps bring up the result.
            tap((View) song.keyViews.get((Integer) song.songPlayer.leftPitches.get(0) - song.baseNote));
        }
        assertEquals(View.VISIBLE, song.resultContainer.getVisibility());

        // The hint button first leads to joining a class; after Ben has joined, pressing it again
        // sends the result.
        song.hintButton.performClick();
        findClass();
        song.studentNameEditText.setText("Ben");
        song.findViewById(R.id.btnOkChooseClass).performClick();
        resolveClass();
        waitFor(() -> TagQueue.getInstance().students.contains("Ben"));
        song.hintButton.performClick();
        awaitMessage(song.getString(R.string.send_result_succeed));
        // Ben's result is recorded on the teacher's side as a single score of 100.
        assertEquals(Arrays.asList(100), TagQueue.getInstance().studentScores.get("Ben"));

        welcome.findViewById(R.id.btnPracticeHistory).performClick();
        PracticeHistoryActivity history = next(welcome, PracticeHistoryActivity.class);
        assertEquals(Arrays.asList("Ben"), history.adapter.studentNames);
        assertEquals(Arrays.asList(100), history.adapter.scores);
    }

    @Test
    public void oldClassResultsWithNoneSavedCloseWithoutACrash() {
        ResultStore.instance = null; // as a fresh start has it
        welcome.findViewById(R.id.btnViewOldClassResults).performClick();
        welcome.findViewById(R.id.btnOkViewOldClassResults).performClick();
        // With no results saved, the manage screen finishes itself instead of crashing.
        assertTrue(next(welcome, ManageClassActivity.class).isFinishing());
    }

    /** NSD finds the class the teacher advertises. */
    private void findClass() throws InterruptedException {
        ClassServerService service = server.get();
        // Waits until the server's NsdManager shadow holds its registration, since the service
        // registers in the background.
        waitFor(() -> service.registration != null && shadowOf(service.nsdManager).getRegisteredServiceInfo(service.registration) != null);
        NsdManager nsd = NsdChatClient.getInstance().nsdManager;
        // The first discovery listener for _nsdchat._tcp is told of the teacher's service by hand,
        // because Robolectric only records the listeners.
        shadowOf(nsd).getDiscoveryListeners("_nsdchat._tcp").get(0)
                .onServiceFound(shadowOf(service.nsdManager).getRegisteredServiceInfo(service.registration));
        // Runs the main-looper work that the discovery posted.
        ShadowLooper.idleMainLooper();
    }

    /** NSD resolves the chosen class to the teacher's socket on this machine. */
    private void resolveClass() {
        NsdChatClient client = NsdChatClient.getInstance();
        // The client keeps the services it found by name; serviceName is the class that was
        // chosen.
        NsdServiceInfo info = (NsdServiceInfo) client.services.get(client.serviceName);
        // The loopback host makes the client's socket connect to the teacher's server on this
        // machine.
        info.setHost(InetAddress.getLoopbackAddress());
        shadowOf(client.nsdManager).getResolveListeners(info).get(0).onServiceResolved(info);
        ShadowLooper.idleMainLooper();
    }
}
