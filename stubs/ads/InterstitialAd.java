// Stand-in for AdMob's InterstitialAd (AAR, not on Maven Central): no ad can be loaded here.
package ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {

    public static void load(Context context, String adUnitId, BannerAdRequest request, AdCallback callback) {
        callback.onLoadFailed(new LoadError());
    }

    public void show(Activity activity) {
    }
}
