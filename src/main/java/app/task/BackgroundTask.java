/*
 * A Runnable whose kind picks one of three jobs, each reading its inputs from the three untyped
 * fields through casts that depend on that kind. Kinds 2 and 3 reset the client's acknowledgment
 * flag, write one or more records as XML lines over the client's writer, then wait for
 * acknowledgment through the callback, and any exception reports false to that callback instead.
 * Kind 21 posts a form-encoded login request, parses a comma-separated reply line, stores account
 * details by status and hands the outcome to the activity's handler.
 */
package app.task;

import app.dispatch.NsdChatClient;
import app.dispatch.ResultCallback;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.notation.ResultRecord;
import app.task2.TaskDispatcher;
import app.ui2.StatusDisplayRunnable;

import android.os.Handler;

import com.sc.pianosight.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs one background job chosen by kind: 2 and 3 send practice results to the class teacher, 21
 * logs in to the account server.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    /**
     * Per kind, primary holds a result record (2), a list of records (3) or the username (21);
     * secondary holds the callback or the password; tertiary holds the client or the activity.
     */
    public Object primary;
    public Object secondary;
    public Object tertiary;

    // The first argument lands in tertiary, the second in primary and the third in secondary.
    public BackgroundTask(Object first, Object second, Object third, int kind, boolean reordered) {
        this.kind = kind;
        this.tertiary = first;
        this.primary = second;
        this.secondary = third;
    }

    @Override
    public final void run() {
        // Kinds other than 2, 3 and 21 match no case and return without doing anything.
        switch (this.kind) {
            case 2:
                try {
                    // The flag is set to false before anything is written, so waitForAck starts
                    // from a cleared state for this exchange.
                    synchronized (((NsdChatClient) this.tertiary).ackReceived) {
                        ((NsdChatClient) this.tertiary).ackReceived = Boolean.FALSE;
                    }
                    // Each record goes out as its XML text with the marker appended, sent as one
                    // println line.
                    String message = ((ResultRecord) this.primary).toXml().concat("_end_of_msg_");
                    ((NsdChatClient) this.tertiary).writer.println(message);
                    ((NsdChatClient) this.tertiary).waitForAck((ResultCallback) this.secondary);
                    return;
                } catch (Exception e) {
                    ((ResultCallback) this.secondary).onResult(false);
                    return;
                }
            case 3:
                try {
                    synchronized (((NsdChatClient) this.tertiary).ackReceived) {
                        ((NsdChatClient) this.tertiary).ackReceived = Boolean.FALSE;
                    }
                    // An empty list writes nothing but still waits for acknowledgment.
                    Iterator iterator = ((ArrayList) this.primary).iterator();
                    while (iterator.hasNext()) {
                        ((NsdChatClient) this.tertiary).writer.println(((ResultRecord) iterator.next()).toXml() + "_end_of_msg_");
                    }
                    ((NsdChatClient) this.tertiary).waitForAck((ResultCallback) this.secondary);
                    return;
                } catch (Exception e) {
                    ((ResultCallback) this.secondary).onResult(false);
                    return;
                }
            case 21: {
                Handler handler = ((WelcomeActivity) this.tertiary).handler;
                String username = (String) this.primary;
                HttpURLConnection connection = null;
                try {
                    WelcomeActivity activity = WelcomeActivity.instance;
                    connection = (HttpURLConnection) new URL(AppSettings.serverAddress + "/AppServer/login").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    String credentials = "username=" + URLEncoder.encode(username, "UTF-8");
                    String body = credentials + "&password=" + URLEncoder.encode((String) this.secondary, "UTF-8");
                    // A fresh id is made per login, e.g. Math.random() returning 0.5 gives
                    // "a50000000000".
                    String deviceId = "a" + String.valueOf((long) (Math.random() * 1.0E11d));
                    byte[] bytes = (body + "&device_id=" + deviceId).getBytes(StandardCharsets.UTF_8);
                    // Try-with-resources closes the request stream after writing, before the reply
                    // is read.
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(bytes, 0, bytes.length);
                    }
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                    // Only the first reply line is read; a missing or empty line posts nothing to
                    // the handler.
                    String line = new BufferedReader(new InputStreamReader(bufferedInputStream)).readLine();
                    if (line != null && line.length() > 0) {
                        // Reply: status code, display name, age and an optional expiration date.
                        String[] parts = line.split(",");
                        // A non-numeric status throws and goes to the error path below.
                        int status = Integer.parseInt(parts[0]);
                        // Statuses 3, 4, 5 and 6 store the same account fields and differ in what
                        // they unlock; any other status stores nothing but is still posted. E.g.
                        // "6,Ann,12" stores name Ann and age 12, then activates the song library.
                        if (status == 3) {
                            AppSettings.setUserEmail(username);
                            AppSettings.setUserDisplayName(URLDecoder.decode(parts[1], "UTF-8"));
                            AppSettings.setUserAge(Integer.parseInt(parts[2]));
                            ScoreHelper.saveLifetimeFullVersion();
                        } else if (status == 4 || status == 5) {
                            AppSettings.setUserEmail(username);
                            AppSettings.setUserDisplayName(URLDecoder.decode(parts[1], "UTF-8"));
                            AppSettings.setUserAge(Integer.parseInt(parts[2]));
                            ScoreHelper.activatePeriod();
                            if (parts.length > 3) {
                                // The expiration is saved only when a fourth field exists; a field
                                // not in yyyy-MM-dd form throws into the error path.
                                ScoreHelper.saveFullAppExpiration(new SimpleDateFormat("yyyy-MM-dd").parse(parts[3]));
                            }
                        } else if (status == 6) {
                            AppSettings.setUserEmail(username);
                            AppSettings.setUserDisplayName(URLDecoder.decode(parts[1], "UTF-8"));
                            AppSettings.setUserAge(Integer.parseInt(parts[2]));
                            ScoreHelper.saveFullSongLibraryActivated();
                        }
                        handler.post(new StatusDisplayRunnable(status, 7, this));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures are printed and the exception is posted with code 20 to the
                    // handler.
                    handler.post(new TaskDispatcher(this, e, 20, false));
                } finally {
                    if (connection != null) {
                        // Runs on success and on failure, so the connection is released either
                        // way.
                        connection.disconnect();
                    }
                }
                return;
            }
        }
    }
}
