// Stand-in for AdMob's AdView (AAR, not on Maven Central): an empty view, as no ad loads.
package ads;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(BannerAdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(BannerAdRequest request) {
    }

    public void destroy() {
    }
}
