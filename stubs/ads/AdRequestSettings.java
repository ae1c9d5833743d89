// Stand-in for AdMob's RequestConfiguration (AAR, not on Maven Central): called members only.
package ads;

public class AdRequestSettings {

    public AdRequestSettings(int childDirectedTag, String contentRating) {
    }
}
