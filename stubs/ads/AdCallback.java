// Stand-in for AdMob's InterstitialAdLoadCallback (AAR, not on Maven Central).
package ads;

public abstract class AdCallback {

    public abstract void onLoadFailed(LoadError error);

    public abstract void onLoaded(Object interstitial);
}
