/*
 * Keeps at most one interstitial ad ready, in static state shared by every caller. loadAd starts
 * an asynchronous load only when none is running or waiting and 20 minutes have passed. It picks
 * the ad unit from offline mode, install age and highPriority. showAd displays a waiting ad,
 * restarts the interval, raises highPriority and drops the cached ad so loadAd may run again.
 */
package app.midi;

import app.ui2.BaseActivity;
import ads.AdRequestBuilder;
import ads.BannerAdRequest;
import ads.InterstitialAd;

public abstract class InterstitialAdCache {
    public static boolean highPriority;
    public static boolean loading;
    public static boolean loaded;
    public static InterstitialAd cachedAd;
    public static String adUnitId;
    /**
     * Starts 15 minutes in the past, so the first load can begin about 5 minutes after class
     * initialization (900000 ms against the 1200000 ms limit).
     */
    public static long lastLoadTime = System.currentTimeMillis() - 900000L;

    public static void loadAd() {
        long now = System.currentTimeMillis();
        // A new load needs no load in flight, no loaded ad waiting to be shown and more than 20
        // minutes since lastLoadTime, which showAd also resets.
        if (loading || loaded && cachedAd != null || now - lastLoadTime <= 1200000L) {
            return;
        }
        // 86400000 ms is 24 hours since AppSettings.firstStartTime.
        boolean olderThanOneDay = now - AppSettings.firstStartTime > 86400000L;
        if (AppSettings.isOfflineMode) {
            if (olderThanOneDay) {
                adUnitId = highPriority ? "YOUR_AD_UNIT_ID_1" : "YOUR_AD_UNIT_ID_2";
            } else {
                adUnitId = highPriority ? "YOUR_AD_UNIT_ID_3" : "YOUR_AD_UNIT_ID_4";
            }
        } else {
            if (olderThanOneDay) {
                adUnitId = highPriority ? "YOUR_AD_UNIT_ID_5" : "YOUR_AD_UNIT_ID_6";
            } else {
                adUnitId = highPriority ? "YOUR_AD_UNIT_ID_7" : "YOUR_AD_UNIT_ID_8";
            }
        }
        // Set before the request so calls made meanwhile return early; the catch resets it so a
        // later call can retry.
        loading = true;
        loaded = false;
        AdRequestBuilder request = new AdRequestBuilder();
        BannerAdRequest wrapper = new BannerAdRequest(request);
        try {
            InterstitialAd.load(AppSettings.appContext, adUnitId, wrapper, new AdLoadListener());
        } catch (Exception e) {
            loading = false;
        }
    }

    public static boolean showAd(BaseActivity activity) {
        if (loaded && cachedAd != null) {
            cachedAd.show(activity);
            lastLoadTime = System.currentTimeMillis();
            highPriority = true;
            cachedAd = null;
            return true;
        }
        return false;
    }
}
