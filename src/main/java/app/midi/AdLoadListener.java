/*
 * Records the result of an interstitial ad load in InterstitialAdCache's static fields: a failure
 * clears the cached ad and both flags, and a success stores the ad and marks it loaded.
 */
package app.midi;

import ads.AdCallback;
import ads.InterstitialAd;
import ads.LoadError;

public final class AdLoadListener extends AdCallback
{
    @Override
    public final void onLoadFailed(LoadError loadAdError)
    {
        InterstitialAdCache.cachedAd = null;
        InterstitialAdCache.loading = false;
        InterstitialAdCache.loaded = false;
    }
    
    @Override
    public final void onLoaded(Object interstitial)
    {
        InterstitialAdCache.cachedAd = (InterstitialAd)interstitial;
        InterstitialAdCache.loading = false;
        InterstitialAdCache.loaded = true;
    }
}
