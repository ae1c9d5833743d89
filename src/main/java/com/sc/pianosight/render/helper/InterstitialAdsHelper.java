/*
 * Keeps at most one interstitial ad in static state shared by all callers. initIfNeeded creates an
 * ad and starts loading it only when none is loading or ready and AD_INTERVAL has passed since the
 * last show; the listener then updates the loading and loaded flags. showAdIfAvailable shows a
 * ready ad, records the time and drops the ad, which lets a later initIfNeeded load the next one.
 */
package com.sc.pianosight.render.helper;

import androidx.core.app.ComponentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdsHelper {
    private static String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    private static String AD_UNIT_FB_ID = "YOUR_AD_UNIT_FB_ID";
    private static String AD_UNIT_LOYAL_ID = "YOUR_AD_UNIT_LOYAL_ID";
    private static String AD_UNIT_FB_LOYAL_ID = "YOUR_AD_UNIT_FB_LOYAL_ID";
    private static String AD_UNIT_ID_2 = "YOUR_AD_UNIT_ID_2";
    private static String AD_UNIT_FB_ID_2 = "YOUR_AD_UNIT_FB_ID_2";
    private static String AD_UNIT_LOYAL_ID_2 = "YOUR_AD_UNIT_LOYAL_ID_2";
    private static String AD_UNIT_FB_LOYAL_ID_2 = "YOUR_AD_UNIT_FB_LOYAL_ID_2";


    public static boolean adShownFirstTime;
    public static long FIVE_MINUTES = 300 * 1000;
    public static long TEN_MINUTES = 600 * 1000;
    public static long TWENTY_MINUTES = 1200 * 1000;
    public static long HALF_HOUR = 1800 * 1000;
    public static long ONE_HOUR = 3600 * 1000;
    public static long ONE_HOUR_A_HALF = 5400 * 1000;
    /**
     * Each product stays within int range (ONE_DAY is 86,400,000) before widening to long, so none
     * overflows.
     */
    public static long ONE_DAY = 24 * 3600 * 1000;
    public static long TWO_HOURS = 2 * 60 * 60 * 1000;
    public static long TWO_MINUTES = 2 * 60 * 1000;

    public static long AD_INTERVAL = HALF_HOUR;
    public static long FIRST_AD_INTERVAL = FIVE_MINUTES;
    /**
     * Starts the clock so the first ad is allowed FIRST_AD_INTERVAL after class load: with 30 and
     * 5 minutes, the last shown time is set 25 minutes back, so just after 5 minutes the elapsed
     * time exceeds 30 minutes.
     */
    public static long interstitialAdLastShownTime = System.currentTimeMillis() - AD_INTERVAL + FIRST_AD_INTERVAL;
    public static long LOYAL_INTERVAL = ONE_DAY;

    private static InterstitialAd ad;
    private static boolean adLoading;
    private static boolean adLoaded;

    public static void initIfNeeded(ComponentActivity context) {
        // Load a new ad only when none is loading or ready and the ad interval has passed
        long currentTime = System.currentTimeMillis();
        if (!adLoading && !(adLoaded && ad != null) && currentTime - interstitialAdLastShownTime > AD_INTERVAL) {
            ad = new InterstitialAd(context);

            // Loyal after more than ONE_DAY since ApplicationData.firstStartTime; if that is still
            // -1 the difference is huge and counts as loyal.
            boolean userLoyal = currentTime - ApplicationData.firstStartTime > LOYAL_INTERVAL;
            // Three flags pick one of eight unit IDs; adShownFirstTime switches to the _2 IDs
            // after the first show.
            String adUnitId = ApplicationData.tappedFBButton ?
                    (userLoyal ? (adShownFirstTime ? AD_UNIT_FB_LOYAL_ID_2 : AD_UNIT_FB_LOYAL_ID) : (adShownFirstTime ? AD_UNIT_FB_ID_2 : AD_UNIT_FB_ID)) :
                    (userLoyal ? (adShownFirstTime ? AD_UNIT_LOYAL_ID_2 : AD_UNIT_LOYAL_ID) : (adShownFirstTime ? AD_UNIT_ID_2 : AD_UNIT_ID));
            ad.setAdUnitId(adUnitId);
            ad.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Clearing both flags lets the next initIfNeeded create and load a fresh ad.
                    adLoading = false;
                    adLoaded = false;
                }


                @Override
                public void onAdLoaded() {
                    adLoading = false;
                    adLoaded = true;
                }


                @Override
                public void onAdClosed() {

                }


                @Override
                public void onAdClicked() {

                }
            });
            // The flags are set before loading starts, so a repeated call in the meantime does not
            // begin a second load.
            adLoading = true;
            adLoaded = false;
            loadAd();
        }
    }

    private static void loadAd() {
        adLoaded = false;
        AdRequest adRequest = new AdRequest.Builder().build();
        try {
            ad.loadAd(adRequest);
        } catch (Exception e) {

        }
    }

    public static boolean showAdIfAvailable() {
        if (adLoaded && ad != null) {
            ad.show();
            interstitialAdLastShownTime = System.currentTimeMillis();
            adShownFirstTime = true;
            ad = null;
            return true;
        } else {
            return false;
        }
    }
}
