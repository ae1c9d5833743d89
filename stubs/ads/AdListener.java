// Stand-in for AdMob's AdListener (AAR, not on Maven Central): no ad loads, so it is never told.
package ads;

public abstract class AdListener {

    /**
     * An ad has loaded.
     */
    public void e() {
    }
}
