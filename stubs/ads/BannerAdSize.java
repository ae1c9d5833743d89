// Stand-in for AdMob's AdSize (AAR, not on Maven Central): a standard banner, in dp.
package ads;

import android.content.Context;

public class BannerAdSize {
    public final int height = 50;

    public static BannerAdSize forWidth(Context context, int width) {
        return new BannerAdSize();
    }
}
