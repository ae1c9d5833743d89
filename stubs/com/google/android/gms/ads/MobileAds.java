// Stand-in for AdMob's MobileAds (AAR, not on Maven Central): starts no ad service.
package com.google.android.gms.ads;

import android.content.Context;

import ads.AdRequestSettings;

public class MobileAds {

    /**
     * Initialization: nothing to start here.
     */
    public static void a(Context context) {
    }

    public static void setRequestConfiguration(AdRequestSettings settings) {
    }
}
