// Stand-in for AdMob's AdRequest (AAR, not on Maven Central).
package ads;

public class BannerAdRequest {
    public final AdRequestBuilder builder;

    public BannerAdRequest(AdRequestBuilder builder) {
        this.builder = builder;
    }
}
