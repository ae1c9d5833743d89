/*
 * Sends a registration form to the account server off the UI thread and reports the outcome on the
 * welcome page through its handler. The POST body carries the username, password, name, age, the
 * stored activation code and a random device id, form-encoded in UTF-8. The first character of the
 * server's reply is parsed as a status and passed to setRegistrationStatus. Any exception,
 * including a reply that does not start with a digit, posts an error dialog instead.
 */
package app.ui2;

import android.os.Handler;

import app.midi.AppSettings;
import app.midi.ScoreHelper;

import com.sc.pianosight.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
 * A separate thread to the register task to avoid I/O in the main thread, information including 
 * username, password, name, age are passed in and handled on the server.
 * 
 */
public final class RegisterTask implements Runnable {

    public final WelcomeActivity activity;
    public final String username, password, name;
    public final int age;
    
    public RegisterTask(WelcomeActivity activity, String username, String password, String name, int age) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.name = name;
        this.age = age;
    }

    @Override
    public final void run() {
        // Read once so that both the success path and the error path post to the same UI handler.
        Handler handler = this.activity.handler;

        HttpURLConnection con = null;
        try {
            URL url1 = new URL(AppSettings.serverAddress + "/PianoSightServer/register");
            con = (HttpURLConnection)url1.openConnection();
            con.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            String nameValuePairs = "";
            nameValuePairs = nameValuePairs + "username=" + java.net.URLEncoder.encode(this.username, "UTF-8");
            nameValuePairs = nameValuePairs + "&password=" + java.net.URLEncoder.encode(this.password, "UTF-8");
            nameValuePairs = nameValuePairs + "&name=" + java.net.URLEncoder.encode(this.name, "UTF-8");
            // Age is an int, so it needs no URL encoding.
            nameValuePairs = nameValuePairs + "&age=" + this.age;
            nameValuePairs = nameValuePairs + "&activation_code=" + ScoreHelper.getActivationCode();
            // Math.random returns a value in [0, 1), so tempNum ranges from 0 to 99,999,999,999;
            // for example, 0.5 gives 50000000000, which is sent as a50000000000.
            long tempNum = (long)(Math.random() * 100000000000L);
            nameValuePairs = nameValuePairs + "&device_id=" + "a" +
                    String.valueOf(tempNum);            
            byte[] outputInBytes = nameValuePairs.getBytes(StandardCharsets.UTF_8);

            // The try-with-resources closes the output stream, which finishes the request body
            // before the response is read.
            try (OutputStream os = con.getOutputStream()) {
                os.write(outputInBytes, 0, outputInBytes.length);
            }

            InputStream in2 = con.getInputStream();
            BufferedInputStream in3 = new BufferedInputStream(in2);
            InputStreamReader is = new InputStreamReader(in3);
            BufferedReader bf = new BufferedReader(is);
            String line = bf.readLine();
            // An empty or missing reply posts nothing, so the page receives neither a status nor
            // an error.
            if (line != null && line.length() > 0) {
                // Only the first character counts, so a reply of 1 followed by other text still
                // gives status 1.
                final int status = Integer.parseInt(line.substring(0, 1));
                handler.post(() -> this.activity.setRegistrationStatus(status));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            handler.post(() -> ScoreHelper.showMessageDialog(this.activity, "Error encountered " +
                    "during registration",
                    null));
        }
        finally {
            // Runs on both paths, so the connection is released whether or not the request failed.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
