// Stand-in for AdMob's LoadAdError (AAR, not on Maven Central).
package ads;

public class LoadError {
    public final int code;
    public final String message;

    public LoadError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
