/*
 * Reads and writes full-version and subscription flags in the private "pianosight" shared
 * preferences, reached through ApplicationData.appContext. The unlock checks look only at whether
 * a key is present, never at its stored boolean. A one-time activation path takes a code from a
 * file name, asks a remote service on the calling thread, and on a reply of 0 records both the
 * unlock flag and the code. Billing purchases map their SKU to a subscription setter, and the
 * expiry setters later clear only the matching active flag.
 */
package com.sc.pianosight.render.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PurchaseHelper {
    /**
     * Preference keys: either FULL_APP or FULL_APP_BEE being present is enough for the two checks
     * below to report the full app.
     */
    private static final String FULL_APP = "full_version";
    private static final String FULL_APP_BEE = "full_version_bee";
    private static final String ACTIVATION_CODE_BEE = "activation_code_bee";

    /**
     * Each subscription has two keys: one marks that it was bought and stays set, and one marks
     * that it is active and is cleared on expiry.
     */
    private static final String FULL_APP_THREE_MONTHS = "three_month_full_version";
    private static final String FULL_APP_ONE_YEAR = "one_year_full_version";
    private static final String FULL_APP_THREE_MONTHS_ACTIVE = "three_months_active";
    private static final String FULL_APP_ONE_YEAR_ACTIVE = "one_year_active";

    /**
     * Tests FULL_APP first and falls back to FULL_APP_BEE, so a user unlocked by either route gets
     * true; subscription keys are not consulted.
     */
    public static boolean isFullAppPurchased() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        boolean purchased = prefs.contains(FULL_APP);
        if (!purchased) {
            purchased = prefs.contains(FULL_APP_BEE);
        }

        return purchased;
    }

    /**
     * Uses the same two keys and logic as isFullAppPurchased, so both methods always return the
     * same result.
     */
    public static boolean isFullAppActive() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);

        boolean active = prefs.contains(FULL_APP);
        if (!active) {
            active = prefs.contains(FULL_APP_BEE);
        }

        return active;
    }

    /**
     * commit() writes to disk synchronously on the calling thread, and its boolean success result
     * is discarded.
     */
    public static void setFullAppPurchased() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FULL_APP, true);
        editor.commit();
    }

    public static void setFullAppPurchasedBEE() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FULL_APP_BEE, true);
        editor.commit();
    }

    /**
     * Returns null when no activation code has been stored yet.
     */
    public static String getActivationCodeBEE() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        String activationCode = prefs.getString(ACTIVATION_CODE_BEE, null);

        return activationCode;
    }

    public static void setActivationCodeBEE(String activationCode) {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACTIVATION_CODE_BEE, activationCode);
        editor.commit();
    }

    /**
     * Runs only for names containing "activate00_", and the "_bee" marker must follow the code.
     * Otherwise substring gets -1 and throws before the try block, so that exception reaches the
     * caller.
     */
    public static void processActivationFile(String fileName) {
        if (fileName.contains("activate00_")) {
            // 11 is the length of "activate00_", so st begins right after the prefix; for
            // "x_activate00_ABC_bee.txt" st is "ABC_bee.txt" and the code is "ABC".
            String st = fileName.substring(fileName.indexOf("activate00_")+11);
            String activationCode = st.substring(0, st.indexOf("_bee"));
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://activation.example/activateOneTimeCode?activation_code="
                        + URLEncoder.encode(activationCode, "UTF-8"));
                urlConnection = (HttpURLConnection) url.openConnection();
                // The request blocks the calling thread until the server answers.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // The first reply line must be an integer. A null line or non-numeric text throws
                // NumberFormatException, which the catch below prints and swallows, leaving
                // nothing stored.
                if (Integer.parseInt(reader.readLine()) == 0) {
                    // process full
                    PurchaseHelper.setFullAppPurchasedBEE();
                    PurchaseHelper.setActivationCodeBEE(activationCode);
                }
            }
            catch (Exception ex) {
                // Network, encoding and parse failures are all logged here and never rethrown, so
                // the caller cannot tell a failed activation from a rejected code.
                ex.printStackTrace();
            }
            finally {
                // Runs on success and on failure, releasing the connection whenever openConnection
                // got far enough to return one.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Sets both the bought key and the active key in one commit, so readers never see one of them
     * without the other.
     */
    public static void setThreeMonthFullAppSubscribed() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FULL_APP_THREE_MONTHS, true);
        editor.putBoolean(FULL_APP_THREE_MONTHS_ACTIVE, true);
        editor.commit();
    }

    public static void setOneYearFullAppSubscribed() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FULL_APP_ONE_YEAR, true);
        editor.putBoolean(FULL_APP_ONE_YEAR_ACTIVE, true);
        editor.commit();
    }

    /**
     * Does nothing unless the subscription was recorded as bought; the bought key itself is kept,
     * only the active key becomes false.
     */
    public static void setThreeMonthFullAppExpired() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        if (prefs.contains(FULL_APP_THREE_MONTHS)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FULL_APP_THREE_MONTHS_ACTIVE, false);
            editor.commit();
        }
    }

    public static void setOneYearFullAppExpired() {
        SharedPreferences prefs = ApplicationData.appContext.getSharedPreferences(
                "pianosight", Context.MODE_PRIVATE);
        if (prefs.contains(FULL_APP_ONE_YEAR)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FULL_APP_ONE_YEAR_ACTIVE, false);
            editor.commit();
        }
    }

    /**
     * Compares the SKU case-insensitively; any other SKU is ignored and writes nothing.
     */
    public static void processSubscriptionPurchase(Purchase purchase) {
        if ("scorecreator.fullversion.threemonths".equalsIgnoreCase(purchase.getSku())) {
            setThreeMonthFullAppSubscribed();
        }
        else if ("scorecreator.fullversion.oneyear".equalsIgnoreCase(purchase.getSku())) {
            setOneYearFullAppSubscribed();
        }
    }
}
