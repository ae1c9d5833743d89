// Stand-in for AdMob's InterstitialAd (AAR, not on Maven Central): no ad can be loaded here.
package ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
    // AdRequest.ERROR_CODE_NO_FILL.
    public static final int NO_FILL = 3;

    public static void load(Context context, String adUnitId, BannerAdRequest request, AdCallback callback) {
        callback.onLoadFailed(new LoadError(NO_FILL, "No fill."));
    }

    public void show(Activity activity) {
    }
}
