// Stand-in for AdMob's RequestConfiguration (AAR, not on Maven Central): called members only.
package ads;

public class AdRequestSettings {
    public final int childDirectedTag;
    public final String contentRating;

    public AdRequestSettings(int childDirectedTag, String contentRating) {
        this.childDirectedTag = childDirectedTag;
        this.contentRating = contentRating;
    }
}
