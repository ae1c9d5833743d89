/*
 * Runs one of several welcome-screen jobs chosen by mode. Modes 0, 1 and 3 start work that reports
 * back by posting runnables to the activity's handler. Modes 2, 4, 5, 6 and the default change
 * purchase and activation views directly. Mode 0 starts a purchase query, mode 1 sends the
 * activation code to the server's quit-device endpoint, and mode 3 sends the stored email and
 * activation code to the info endpoint. On failure the network modes post a TaskDispatcher with an
 * error code (18, 19 or 26), and on success they post a follow-up runnable. The view-changing
 * modes touch widgets, so they must run on the thread that owns the activity's views.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Handler;

import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.task2.TaskDispatcher;

import com.sc.pianosight.WelcomeActivity;
import com.sc.pianosightfree.R;

import billing.ProductQuery;
import billing.PurchaseQueryBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * WelcomeDialogListener starts mode 1 on a new thread, because that mode does blocking network
 * I/O.
 */
public final class ActivationTask implements Runnable {
    /**
     * Picks the branch in run. Any value other than 0 to 6 falls through to the default status
     * refresh.
     */
    public final int mode;
    /**
     * Supplies the handler, the views that are shown or hidden, and the string resources.
     */
    public final WelcomeActivity activity;

    public ActivationTask(WelcomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                try {
                    PurchaseQueryBuilder builder = new PurchaseQueryBuilder();
                    // Limits the query to the "inapp" product type.
                    builder.productType = "inapp";
                    // Purchase results arrive in WelcomeBillingListener. A failure to start the query is
                    // posted with code 18.
                    ScoreHelper.textStyle.queryPurchases(new ProductQuery(builder, (byte) 0), new WelcomeBillingListener(this.activity));
                }
                catch (Exception e2) {
                    this.activity.handler.post(new TaskDispatcher(this, e2, 18, false));
                }
                break;
            }
            case 1: {
                // Releases this device's activation on the server
                Handler handler = this.activity.handler;
                // Declared outside the try so that the finally block can disconnect it even when
                // the request fails part-way.
                HttpURLConnection urlConnection = null;
                try {
                    WelcomeActivity welcomeActivity = WelcomeActivity.instance;
                    urlConnection = (HttpURLConnection) new URL(AppSettings.serverAddress + "/PianoSightServer/quit-device").openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    // The body is form-encoded with a single activation_code field.
                    String stringBuilder = "activation_code=" + URLEncoder.encode(String.valueOf(ScoreHelper.getActivationCode()), "UTF-8");
                    byte[] x = stringBuilder.getBytes(StandardCharsets.UTF_8);
                    OutputStream os = urlConnection.getOutputStream();
                    // try-with-resources closes the request stream once the body is written, and
                    // the response is read only after that.
                    try (OutputStream oS = os) {
                        oS.write(x, 0, x.length);
                    }
                    InputStream is = urlConnection.getInputStream();
                    BufferedInputStream in = new BufferedInputStream(is);
                    InputStreamReader sr = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(sr);
                    // Only the first response line is used. For example, "3,x" gives status 3,
                    // which is posted in a StatusDisplayRunnable with 6. An empty or missing line
                    // posts nothing.
                    String mes = br.readLine();
                    if (mes != null && mes.length() > 0) {
                        String[] tokens = mes.split(",");
                        handler.post(new StatusDisplayRunnable(Integer.parseInt(tokens[0]), 6, this));
                    }
                }
                catch (Exception e3) {
                    // Any failure, including a first token that is not an integer, is posted as
                    // error 19.
                    e3.printStackTrace();
                    handler.post(new TaskDispatcher(this, e3, 19, false));
                }
                finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                break;
            }
            case 2: {
                // Mode 2 hides both the purchase layout and the purchase button (8 is View.GONE)
                // before confirming activation.
                this.activity.purchaseLayout.setVisibility(8);
                this.activity.purchaseButton.setVisibility(8);
                ScoreHelper.showMessageDialog(this.activity, this.activity.getString(R.string.activated_successfully), null);
                break;
            }
            case 3: {
                Handler handler = this.activity.handler;
                String email = AppSettings.userEmail2;
                String code = ScoreHelper.getActivationCode();
                // Nothing is sent unless both the email and the activation code are present.
                if (email != null) {
                    if (code == null) break;
                    try {
                        URL url = new URL(AppSettings.serverAddress + "/info");
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Accept-Charset", "UTF-8");
                        // Waits at most 15 s to connect and at most 10 s between reads.
                        conn.setReadTimeout(10000);
                        conn.setConnectTimeout(15000);
                        conn.connect();
                        String str = "email=" + URLEncoder.encode(email, "UTF-8") + "&activation_code=" + URLEncoder.encode(code, "UTF-8");
                        // The body is email=...&activation_code=..., with each value URL-encoded
                        // as UTF-8. writeBytes keeps only the low byte of each char, which is
                        // enough here because URL-encoded text is ASCII.
                        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                        wr.writeBytes(str);
                        wr.flush();
                        wr.close();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        InputStreamReader sr = new InputStreamReader(bis);
                        BufferedReader br = new BufferedReader(sr);
                        // The response body is read to the end and ignored
                        while (br.readLine() != null) {
                        }
                        // Success is reported by posting DispatchTask with 10. Only IOException is
                        // caught here, so other exceptions leave run.
                        handler.post(new DispatchTask(this, 10));
                    }
                    catch (IOException e4) {
                        handler.post(new TaskDispatcher(this, e4, 26, false));
                        e4.printStackTrace();
                    }
                }
                break;
            }
            case 4: {
                // Mode 4 hides only the purchase layout and leaves the purchase button as it was.
                this.activity.purchaseLayout.setVisibility(8);
                ScoreHelper.showMessageDialog(this.activity, this.activity.getString(R.string.activated_successfully), null);
                break;
            }
            case 5: {
                // Modes 5 and 6 do the same thing: they hide the purchase views and show the
                // manage-subscription button (0 is View.VISIBLE).
                this.activity.purchaseLayout.setVisibility(8);
                this.activity.purchaseButton.setVisibility(8);
                this.activity.manageSubscriptionButton.setVisibility(0);
                ScoreHelper.showMessageDialog(this.activity, this.activity.getString(R.string.activated_successfully), null);
                break;
            }
            case 6: {
                this.activity.purchaseLayout.setVisibility(8);
                this.activity.purchaseButton.setVisibility(8);
                this.activity.manageSubscriptionButton.setVisibility(0);
                ScoreHelper.showMessageDialog(this.activity, this.activity.getString(R.string.activated_successfully), null);
                break;
            }
            default: {
                // In the default refresh, the purchase button is shown unless premium is locked,
                // and the manage-subscription button is shown only when a trial is available.
                this.activity.purchaseButton.setVisibility(ScoreHelper.isPremiumLocked() ? 8 : 0);
                this.activity.manageSubscriptionButton.setVisibility(ScoreHelper.isTrialAvailable() ? 0 : 8);
                // The status text starts as the full-version or free-version string, chosen by
                // isOfflineAllowed.
                int x = ScoreHelper.isOfflineAllowed() ? R.string.full_version : R.string.free_version;
                String text = this.activity.getString(x);
                SharedPreferences sp2 = AppSettings.appContext.getSharedPreferences("pianosight", 0);
                // The expiration is stored as epoch milliseconds in the private "pianosight"
                // preferences. A value of 0, which is also the default when the key is missing,
                // means no date and leaves the text unchanged.
                long dateInMillis = sp2.getLong("full_app_expiration_date", 0L);
                Date dateAdded = dateInMillis == 0L ? null : new Date(dateInMillis);
                String date = null;
                if (dateAdded != null) {
                    date = new SimpleDateFormat("dd MMM yyyy").format(dateAdded);
                }
                if (date != null) {
                    // With a date, the text becomes "<version>. <expiration label>: <dd MMM
                    // yyyy>".
                    text = new StringBuilder(text).append(". ").append(this.activity.getString(R.string.expiration_date)).append(": ").append(date).toString();
                }
                this.activity.fullVersionStatusText.setText(text);
                // The quit-device button is shown only when an activation code exists and the
                // device's activation is valid.
                this.activity.quitDeviceButton.setVisibility(ScoreHelper.getActivationCode() != null && ScoreHelper.isActivationDeviceValid() ? 0 : 8);
            }
        }
    }
}
