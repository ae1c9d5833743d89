// Stand-in for AdMob's AdRequest (AAR, not on Maven Central).
package ads;

public class BannerAdRequest {

    public BannerAdRequest(AdRequestBuilder builder) {
    }
}
