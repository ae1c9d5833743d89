// Stand-in for AdMob's AdSize (AAR, not on Maven Central): a standard banner, in dp.
package ads;

import android.content.Context;

public class BannerAdSize {
    public final int width;
    public final int height;

    public BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerAdSize forWidth(Context context, int width) {
        return new BannerAdSize(width, 50);
    }
}
