// Stand-in for AdMob's AdRequest.Builder (AAR, not on Maven Central).
package ads;

public class AdRequestBuilder {
}
