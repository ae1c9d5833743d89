/*
 * Shows a tutorial or help HTML page from the app assets in a WebView. For users without sync,
 * onCreate first adds a banner ad sized to the screen width. The page path comes from
 * AppSettings.tutorialFolder and tutorialPage, so the calling screen must set both before starting
 * this activity. onResume preloads an interstitial ad under the same sync check.
 */
package com.sc.pianosight;

import app.midi.ScoreHelper;
import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.ui2.BaseActivity;
import app.ui2.HideViewTask;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.sc.pianosightfree.R;

import ads.AdRequestBuilder;
import ads.BannerAdRequest;
import ads.BannerAdSize;
import ads.BannerAdView;

public class TutorialDetailActivity extends BaseActivity {
    // Web view
    public WebView contentView;
    // The ad container
    public RelativeLayout adContainer;
    // The ad placeholder
    public TextView adPlaceholder;
    // The AdMob ad view
    public BannerAdView adView;

    public TutorialDetailActivity() {
        super(1);
    }

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_detail);

        adContainer = findViewById(R.id.adContainer);
        adPlaceholder = findViewById(R.id.lblAdPlaceHolder);

        // The banner is built only without sync; otherwise the container keeps the visibility set
        // in the layout.
        if (!ScoreHelper.isSyncEnabled()) {

            adContainer = (RelativeLayout)findViewById(R.id.adContainer);
            adContainer.setVisibility(View.VISIBLE);
            adPlaceholder = (TextView)findViewById(R.id.lblAdPlaceHolder);

            // An earlier ad view is removed and its listener detached before a new one replaces
            // it.
            if (adView!=null) {
                adContainer.removeView(adView);
                adView.setAdListener(null);
                adView.destroy();
            }

            // Set up for calcuating the smart banner ads
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outsideMetrics = new DisplayMetrics();
            display.getMetrics(outsideMetrics);
            float density = outsideMetrics.density;
            // Width in dp, for example 1080 px at density 2.75 gives about 392 dp, which is passed
            // to forWidth as a whole number.
            float dpWidth  = outsideMetrics.widthPixels / density;

            // Select the banner ad size for the display width
            BannerAdSize smartBannerSize = BannerAdSize.forWidth(this, (int) dpWidth);

            // Calculate the ad dimensions
            int adHeightPixels = (int)(smartBannerSize.height * AppSettings.screenDensity);
            adContainer.getLayoutParams().height = adHeightPixels;
            // Sizing the placeholder too keeps the space reserved before the ad is loaded.
            adPlaceholder.getLayoutParams().height = adHeightPixels;

            // Set up for integrating AdMob
            if(!AppSettings.debugLoggingEnabled){
                // The flag is set straight after this call, so the call runs only on the first ad
                // setup while the flag stays true.
                MobileAds.a(this);
                AppSettings.debugLoggingEnabled = true;
            }
            adView = new BannerAdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Full width and centered in the container.
            adContainer.addView(adView, lp);
            adView.setAdSize(smartBannerSize);

            BannerAdRequest adRequest = new BannerAdRequest(new AdRequestBuilder());
            adView.loadAd(adRequest);
            adView.setAdListener(new HideViewTask(this, 1));

        }


        // Construct the content view
        contentView = (WebView)findViewById(R.id.lblContent);
        // Because a WebViewClient is set, links open inside this view instead of an external
        // browser.
        contentView.getSettings().setJavaScriptEnabled(true);//Set web view to allow JavaScript
        contentView.setWebViewClient(new WebViewClient());
        contentView.setWebChromeClient(new WebChromeClient());

        // When tutorialFolder is "context_help" (ignoring case), the page is
        // context_help/<language>/<page>. Otherwise it is tutorials/<language>/<tutorialFolder>/<page>,
        // where the page name comes from tutorialPage.
        String url = "context_help".equalsIgnoreCase(AppSettings.tutorialFolder) ? "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + AppSettings.tutorialPage : "file:///android_asset/tutorials/" + getString(R.string.app_language) + "/" + AppSettings.tutorialFolder + "/" + AppSettings.tutorialPage;
        contentView.loadUrl(url);

    }


    public void btnDonePressed(View view) {
        finish();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The interstitial ad is preloaded only when sync is not enabled, the same check used for
        // the banner.
        if (!ScoreHelper.isSyncEnabled())
            InterstitialAdCache.loadAd();
    }
}
