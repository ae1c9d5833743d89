/*
 * Runs one of three background jobs, chosen by kind: send a song folder's tags to the students
 * selected in a TagQueue, send one song's tags to them, or post a password reset form over HTTP.
 * Both send jobs write each tag through TagQueue.addTagIfMissing. They then block in
 * drainWithTimeout, which polls once a second until queuedList is empty or the timeout passes, and
 * then posts a TaskDispatcher to the screen's UI handler. The reset job reports its result or its
 * exception through the WelcomeActivity handler.
 */
package app.dispatch;

import android.os.Handler;

import com.sc.pianosight.WelcomeActivity;

import app.callback.ScreenCallback;
import app.musicxml.SongLibrary;

import app.task2.TaskDispatcher;
import app.ui2.StatusDisplayRunnable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TaskRunnable implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;
    public final Object label;
    public final Object third;

    /**
     * Arguments are stored under shifted names: the second goes to label, the third to first and
     * the fourth to second, so callers must pass them in that order.
     */
    public TaskRunnable(final Object third2, final Object first, final Object second, final Object second2, final int kind2) {
        this.kind = kind2;
        this.third = third2;
        this.label = first;
        this.first = second;
        this.second = second2;
    }

    @Override
    public final void run() {
        // Every listed case returns. Any other kind does nothing.
        int kind = this.kind;
        // Stands in for a null folder name, so a null label still yields the tag "folder:".
        String empty = "";
        byte[] bundle = null;
        HttpURLConnection connection = null;
        int index = 0;
        final Object third = this.third;
        final Object second = this.second;
        final Object label = this.label;
        final Object first = this.first;
        switch (kind) {
            case 0: {
                final TagQueue tagQueue = (TagQueue) third;
                ((ArrayList) tagQueue.recordedList).clear();
                ((ArrayList) tagQueue.queuedList).addAll((ArrayList) tagQueue.selectedStudents);
                final String folder = (String) label;
                // For example, folder "Jazz" gives "folder:Jazz".
                final String folderTag = "folder:".concat(folder != null ? folder : empty);
                for (final Object client : (ArrayList) tagQueue.selectedStudents) {
                    // The folder tag goes to every student before any song tag is sent.
                    tagQueue.addTagIfMissing((String) client, folderTag);
                }
                // first holds the song names. Each song's name and tag go to all students before
                // the next song is sent.
                for (final String songName : (List<String>) first) {
                    final String songTag = SongLibrary.getInstance().songTag(folder, songName);
                    for (final Object client : (ArrayList) tagQueue.selectedStudents) {
                        tagQueue.addTagIfMissing((String) client, "song_name:" + songName);
                        tagQueue.addTagIfMissing((String) client, songTag);
                    }
                }
                for (final Object client : (ArrayList) tagQueue.selectedStudents) {
                    // The ack request comes last, after all songs.
                    tagQueue.addTagIfMissing((String) client, "req_ack");
                }
                // Waits up to 300000 ms, which is five minutes, because a whole folder may take
                // longer than one song.
                TagQueue.drainWithTimeout(tagQueue, (ScreenCallback) second, 300000);
                return;
            }
            case 1: {
                final TagQueue tagQueue2 = (TagQueue) third;
                ((ArrayList) tagQueue2.recordedList).clear();
                ((ArrayList) tagQueue2.queuedList).addAll((ArrayList) tagQueue2.selectedStudents);
                final String folder2 = (String) label;
                final String songName2 = (String) first;
                final String songTag2 = SongLibrary.getInstance().songTag(folder2, songName2);
                for (final Object next : (ArrayList) tagQueue2.selectedStudents) {
                    final String target = (String) next;
                    // Unlike case 0, each student gets all four tags before the next student is
                    // sent anything.
                    tagQueue2.addTagIfMissing(target, "folder:".concat(folder2 == null ? "" : folder2));
                    tagQueue2.addTagIfMissing(target, "song_name:" + songName2);
                    tagQueue2.addTagIfMissing(target, songTag2);
                    tagQueue2.addTagIfMissing(target, "req_ack");
                }
                // One song gets a 60000 ms, or one minute, wait.
                TagQueue.drainWithTimeout(tagQueue2, (ScreenCallback) second, 60000);
                return;
            }
            case 13: {
                final Handler handler = ((WelcomeActivity) third).handler;
                try {
                    connection = (HttpURLConnection) new URL("https://server.example/reset-password").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // label, first and second become the username, password and secret_key form
                    // fields, each URL-encoded as UTF-8.
                    final String s14 = "username=" + URLEncoder.encode((String) label, "UTF-8");
                    final String s12 = s14 + "&password=" + URLEncoder.encode((String) first, "UTF-8");
                    final byte[] bytes = (s12 + "&secret_key=" + URLEncoder.encode((String) second, "UTF-8"))
                            .getBytes(StandardCharsets.UTF_8);
                    // The body must be written and the stream closed before getInputStream reads
                    // the reply.
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(bytes, 0, bytes.length);
                    }
                    final InputStream inputStream = connection.getInputStream();
                    final BufferedInputStream in = new BufferedInputStream(inputStream);
                    final InputStreamReader in2 = new InputStreamReader(in);
                    // Only the first line of the reply is read. If it is empty or missing, nothing
                    // is posted to the handler.
                    final String line = new BufferedReader(in2).readLine();
                    if (line != null && line.length() > 0) {
                        // The first character of the reply is the result code.
                        final int code = Integer.parseInt(line.substring(0, 1));
                        // For example, a reply of "1" posts code 1. A non-digit first character
                        // makes parseInt throw, and the catch block handles it.
                        handler.post(new StatusDisplayRunnable(code, 9, this));
                    }
                }
                catch (Exception ex5) {
                    ex5.printStackTrace();
                    // Every failure, whether from the network, the stream or parsing, is posted to
                    // the handler as kind 22 along with the exception.
                    handler.post(new TaskDispatcher(this, ex5, 22, false));
                }
                finally {
                    if (connection != null) {
                        // Runs on both success and failure, so the connection is released either
                        // way.
                        connection.disconnect();
                    }
                }
                return;
            }
        }
    }
}
