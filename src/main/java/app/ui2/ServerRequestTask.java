/*
 * Runs one account request to the server off the UI thread, chosen by mode, and posts any result
 * the user sees back through the welcome page's handler. Mode 0 asks for a password reset for the
 * username in input. Mode 1 posts an activation code and records the unlocked license through
 * ScoreHelper. Any other mode asks whether the email in input holds a license. Each branch opens
 * its own HttpURLConnection and disconnects it in finally. Exceptions in modes 0 and 1 show a
 * network error dialog, while the email branch only logs them.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Handler;

import app.midi.AppSettings;
import app.midi.ScoreHelper;

import com.sc.pianosight.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs one of the account server requests off the UI thread: a password
 * reset (mode 0), an activation code check (mode 1) or an email license
 * check (any other mode).
 */
public final class ServerRequestTask implements Runnable {
    public final int mode;
	public final WelcomeActivity activity;
	/**
	 * Depending on mode, holds the username, the activation code or the email.
	 */
	public final String input;

	public ServerRequestTask(WelcomeActivity activity, String input, int mode) {
	    this.mode = mode;
	    this.activity = activity;
	    this.input = input;
	}
	
	@Override
	public final void run() {

        switch (mode) {
            case 0:
                Handler handler = this.activity.handler;
                HttpURLConnection con = null;

                try {
                    // A GET request; the username is URL-encoded so characters such as @ or spaces
                    // survive in the query string.
                    URL url = new URL(AppSettings.serverAddress + "/PianoSightServer/reset-password?username="
                            + URLEncoder.encode(this.input, "UTF-8"));
                    con = (HttpURLConnection) url.openConnection();
                    BufferedInputStream in = new BufferedInputStream(con.getInputStream());
                    BufferedReader bf = new BufferedReader(new InputStreamReader(in));
                    String line = bf.readLine();

                    if (line != null && line.length() > 0) {
                        // Here the whole line must be an integer, unlike mode 1. A value of 0
                        // means the link was sent, and any other number gets the not-found
                        // message.
                        int status = Integer.parseInt(line);
                        // Dialogs are shown from the UI thread, so the result goes through the
                        // handler instead of being shown from this worker thread.
                        handler.post(() -> {
                            if (status == 0) {
                                ScoreHelper.showMessageDialog(this.activity, "We have sent a " +
                                        "reset password link to your email, please check your inbox " +
                                        "and log in with your new password.", null);
                            }
                            else {
                                ScoreHelper.showMessageDialog(this.activity, "We could not find " +
                                        "your account, or there was a network error, please try again.", null);
                            }
                        });
                    }

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    handler.post(() -> ScoreHelper.showMessageDialog(this.activity,
                            "Network error", null));
                }
                finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
                break;
            case 1:
                String activationCode = this.input;
                Handler handler1 = this.activity.handler;
                HttpURLConnection con1 = null;

                try {
                    URL url1 = new URL(AppSettings.serverAddress + "/PianoSightServer/activate");
                    con1 = (HttpURLConnection) url1.openConnection();
                    con1.setRequestMethod("POST");
                    con1.setDoOutput(true);
                    String nameValuePairs = "activation_code=" + URLEncoder.encode(activationCode, "UTF-8");
                    // The URL-encoded body is plain ASCII, so getBytes with the default charset
                    // produces the same bytes as UTF-8 would.
                    byte[] outputInBytes = nameValuePairs.getBytes();

                    try (OutputStream os = con1.getOutputStream()) {
                        os.write(outputInBytes, 0, outputInBytes.length);
                    }

                    BufferedInputStream in1 = new BufferedInputStream(con1.getInputStream());
                    BufferedReader bf1 = new BufferedReader(new InputStreamReader(in1));
                    String line1 = bf1.readLine();
                    // The reply starts with a status digit. For a time-limited license, a
                    // yyyy-MM-dd expiry date follows from index 2. A missing line throws here and
                    // leads to the network error dialog.
                    int returnValue1 = Integer.parseInt(line1.substring(0, 1));
                    if (returnValue1 == 0) {
                        // A reply longer than two characters carries a date. A bare success status
                        // means a permanent unlock: the song library for codes starting with 96,
                        // and the lifetime full version for any other code.
                        if (line1.length() > 2) {
                            ScoreHelper.activatePeriod();
                            String expiryDate = line1.substring(2);
                            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
                            // A date that cannot be parsed throws ParseException after
                            // activatePeriod has already run, and the catch shows the network
                            // error dialog.
                            Date expr = ft.parse(expiryDate);
                            ScoreHelper.saveFullAppExpiration(expr);
                        } else {
                            if (activationCode.startsWith("96")) {
                                ScoreHelper.saveFullSongLibraryActivated();
                            } else {
                                ScoreHelper.saveLifetimeFullVersion();
                            }
                        }
                        // Saved only when the status is 0.
                        ScoreHelper.saveActivationCode(activationCode);
                    }
                    // Posted for every status, whether or not the code was accepted.
                    handler1.post(new DispatchTask(this, 9));

                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler1.post(() -> ScoreHelper.showMessageDialog(this.activity,
                        "Network error, please make sure you have network connection.", null));
                } finally {
                    if (con1 != null) {
                        con1.disconnect();
                    }
                }
                break;
            default:
                Handler handler2 = this.activity.handler;
                HttpURLConnection con2 = null;

                try {
                    // Queries the server's info path with the URL-encoded email; String.valueOf
                    // turns a null input into the text "null" instead of failing.
                    URL url2 = new URL(AppSettings.serverAddress + "/info?email="
                            + URLEncoder.encode(String.valueOf(this.input), "UTF-8"));
                    con2 = (HttpURLConnection) url2.openConnection();
                    BufferedInputStream in2 = new BufferedInputStream(con2.getInputStream());
                    BufferedReader bf2 = new BufferedReader(new InputStreamReader(in2));
                    // The reply must be a bare integer: 0 means licensed, 2 triggers the limit
                    // message, and any other value does nothing.
                    int isActivated = Integer.parseInt(bf2.readLine());

                    if (isActivated == 0) {
                        SharedPreferences.Editor ed;
                        // Writes the full version flag straight into the pianosight preferences
                        // file; commit writes synchronously, here on the worker thread.
                        ed = AppSettings.appContext.getSharedPreferences("pianosight", 0).edit();
                        ed.putBoolean("full_version_bee", true);
                        ed.commit();
                        handler2.post(new ActivationResultRunnable(this, 0));
                    } else if (isActivated == 2 && !this.activity.statusChecked) {
                        this.activity.statusChecked = true;
                        handler2.post(new ActivationResultRunnable(this, 1));
                    }
                } catch (Exception ex) {
                    // Failures in this branch are only logged, and the user sees nothing.
                    ex.printStackTrace();
                } finally {
                    if (con2 != null) {
                        con2.disconnect();
                    }
                }
                break;
        }
	}
}
