/*
 * Runs a paged quick-start guide whose content depends on the app language and screen size.
 * onCreate picks the views to show and fills exactly one page source: GIF names for English, or
 * drawable ids from AssetHelper for other languages. showPage then renders the page at pageIndex,
 * either as an HTML img tag in the WebView with title and detail strings, or as a drawable in the
 * ImageView. The Prev and Next handlers only move pageIndex, so updateNavButtons hides them at the
 * ends to keep the index in range.
 */
package com.sc.pianosight;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sc.pianosightfree.R;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;

import app.ui2.BaseActivity;

import app.util.AssetHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class QuickGuideActivity extends BaseActivity {

    public ImageView imageView;
    public WebView webView;

    public TextView titleView, detailView;

    public Button btnPrev, btnNext;

    /**
     * Zero-based page position. It indexes gifNames, titleIds and detailIds for English, or
     * imageIds otherwise. Only onCreate and the Prev/Next handlers change it.
     */
    public int pageIndex;
    /**
     * Read from the app_language string resource, so it follows the resource set the device locale
     * selects.
     */
    public String language;
    /**
     * Filled only when the language is not English; its size is the page count in that case.
     */
    public final ArrayList<Integer> imageIds = new ArrayList<Integer>();
    /**
     * Fifteen entries, matched by position with detailIds and with the fifteen GIF names, and read
     * only on the English path.
     */
    final public ArrayList<Integer> titleIds = new ArrayList<Integer>(Arrays.asList(
            R.string.quick_guide_title1,
            R.string.quick_guide_title2,
            R.string.quick_guide_title3,
            R.string.quick_guide_title4,
            R.string.quick_guide_title5,
            R.string.quick_guide_title6,
            R.string.quick_guide_title7,
            R.string.quick_guide_title8,
            R.string.quick_guide_title9,
            R.string.quick_guide_title10,
            R.string.quick_guide_title11,
            R.string.quick_guide_title12,
            R.string.quick_guide_title13,
            R.string.quick_guide_title14,
            R.string.quick_guide_title15
    ));
    final public ArrayList<Integer> detailIds = new ArrayList<Integer>(Arrays.asList(
            R.string.quick_guide_detail1,
            R.string.quick_guide_detail2,
            R.string.quick_guide_detail3,
            R.string.quick_guide_detail4,
            R.string.quick_guide_detail5,
            R.string.quick_guide_detail6,
            R.string.quick_guide_detail7,
            R.string.quick_guide_detail8,
            R.string.quick_guide_detail9,
            R.string.quick_guide_detail10,
            R.string.quick_guide_detail11,
            R.string.quick_guide_detail12,
            R.string.quick_guide_detail13,
            R.string.quick_guide_detail14,
            R.string.quick_guide_detail15
    ));
    /**
     * Holds fifteen names on the English path: gt1 to gt15 on extra-large screens, gs1 to gs15
     * otherwise. It stays empty for other languages.
     */
    final public ArrayList<String> gifNames = new ArrayList<String>();

    public TextView gifCommentView;
    /**
     * True only for the exact string "en", so a value such as "en_US" takes the image path.
     */
    public boolean isEnglish;

    public QuickGuideActivity() {
        super(1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_guide);
        language = getString(R.string.app_language);

        imageView = (ImageView)findViewById(R.id.imgView);
        webView = (WebView)findViewById(R.id.webView);
        titleView = (TextView)findViewById(R.id.lblGuideTitle);
        detailView = (TextView)findViewById(R.id.lblGuideDetail);
        gifCommentView = (TextView)findViewById(R.id.lblGifComment);

        // English pages use the WebView plus the three text labels, while other languages show
        // only the ImageView, so the two layouts never appear together.
        isEnglish = "en".equals(language);
        imageView.setVisibility(isEnglish ? View.GONE : View.VISIBLE);
        webView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        titleView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        detailView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);
        gifCommentView.setVisibility(isEnglish ? View.VISIBLE : View.GONE);

        btnPrev = (Button)findViewById(R.id.btnPrev);
        btnNext = (Button)findViewById(R.id.btnNext);
        // Build full list of image names first...
        String lang = "en".equals(language) ? "" : "_" + language;
        // Screen size picks the asset family: "gt"/"t" names on extra-large screens and "gs"/"s"
        // names on the rest.
        if (AppSettings.isExtraLargeScreen) {
            if (isEnglish) {
                gifNames.add("gt1"); gifNames.add("gt2"); gifNames.add("gt3"); gifNames.add("gt4"); gifNames.add("gt5");
                gifNames.add("gt6"); gifNames.add("gt7"); gifNames.add("gt8"); gifNames.add("gt9"); gifNames.add("gt10");
                gifNames.add("gt11"); gifNames.add("gt12"); gifNames.add("gt13"); gifNames.add("gt14"); gifNames.add("gt15");
            }
            else {
                // Names t0 to t20 are passed with the suffix. Whether each call adds an id is
                // decided inside AssetHelper, so paging relies on imageIds.size() rather than on
                // the 21 names.
                AssetHelper.addDrawableId(this, "t0", lang, imageIds);
                AssetHelper.addDrawableId(this, "t1", lang, imageIds);
                AssetHelper.addDrawableId(this, "t2", lang, imageIds);
                AssetHelper.addDrawableId(this, "t3", lang, imageIds);
                AssetHelper.addDrawableId(this, "t4", lang, imageIds);
                AssetHelper.addDrawableId(this, "t5", lang, imageIds);
                AssetHelper.addDrawableId(this, "t6", lang, imageIds);
                AssetHelper.addDrawableId(this, "t7", lang, imageIds);
                AssetHelper.addDrawableId(this, "t8", lang, imageIds);
                AssetHelper.addDrawableId(this, "t9", lang, imageIds);
                AssetHelper.addDrawableId(this, "t10", lang, imageIds);
                AssetHelper.addDrawableId(this, "t11", lang, imageIds);
                AssetHelper.addDrawableId(this, "t12", lang, imageIds);
                AssetHelper.addDrawableId(this, "t13", lang, imageIds);
                AssetHelper.addDrawableId(this, "t14", lang, imageIds);
                AssetHelper.addDrawableId(this, "t15", lang, imageIds);
                AssetHelper.addDrawableId(this, "t16", lang, imageIds);
                AssetHelper.addDrawableId(this, "t17", lang, imageIds);
                AssetHelper.addDrawableId(this, "t18", lang, imageIds);
                AssetHelper.addDrawableId(this, "t19", lang, imageIds);
                AssetHelper.addDrawableId(this, "t20", lang, imageIds);
            }
        }
        else {
            if (isEnglish) {
                gifNames.add("gs1"); gifNames.add("gs2"); gifNames.add("gs3"); gifNames.add("gs4"); gifNames.add("gs5");
                gifNames.add("gs6"); gifNames.add("gs7"); gifNames.add("gs8"); gifNames.add("gs9"); gifNames.add("gs10");
                gifNames.add("gs11"); gifNames.add("gs12"); gifNames.add("gs13"); gifNames.add("gs14"); gifNames.add("gs15");
            }
            else {
                AssetHelper.addDrawableId(this, "s0", lang, imageIds);
                AssetHelper.addDrawableId(this, "s1", lang, imageIds);
                AssetHelper.addDrawableId(this, "s2", lang, imageIds);
                AssetHelper.addDrawableId(this, "s3", lang, imageIds);
                AssetHelper.addDrawableId(this, "s4", lang, imageIds);
                AssetHelper.addDrawableId(this, "s5", lang, imageIds);
                AssetHelper.addDrawableId(this, "s6", lang, imageIds);
                AssetHelper.addDrawableId(this, "s7", lang, imageIds);
                AssetHelper.addDrawableId(this, "s8", lang, imageIds);
                AssetHelper.addDrawableId(this, "s9", lang, imageIds);
                AssetHelper.addDrawableId(this, "s10", lang, imageIds);
                AssetHelper.addDrawableId(this, "s11", lang, imageIds);
                AssetHelper.addDrawableId(this, "s12", lang, imageIds);
                AssetHelper.addDrawableId(this, "s13", lang, imageIds);
                AssetHelper.addDrawableId(this, "s14", lang, imageIds);
                AssetHelper.addDrawableId(this, "s15", lang, imageIds);
                AssetHelper.addDrawableId(this, "s16", lang, imageIds);
                AssetHelper.addDrawableId(this, "s17", lang, imageIds);
                AssetHelper.addDrawableId(this, "s18", lang, imageIds);
                AssetHelper.addDrawableId(this, "s19", lang, imageIds);
                AssetHelper.addDrawableId(this, "s20", lang, imageIds);
            }
        }
        // Starts on the first page, and showPage also sets the initial button visibility.
        pageIndex = 0;

        showPage();
    }

    /**
     * No lower bound check here. The button is hidden on page 0 by updateNavButtons, which keeps
     * the index from going negative.
     */
    public void btnPrevPressed(View view) {
        pageIndex--;
        showPage();
    }

    /**
     * No upper bound check here. The button is hidden on the last page, which keeps the index
     * inside the list.
     */
    public void btnNextPressed(View view) {
        pageIndex++;
        showPage();
    }

    public void btnDonePressed(View view) {
        finish();
    }

    /**
     * Prev shows for any page after the first, and Next only before the last. With 15 GIFs, page
     * 14 gives 14 < 14, which is false, so Next is hidden.
     */
    public final void updateNavButtons() {
        btnPrev.setVisibility(pageIndex > 0 ? View.VISIBLE : View.GONE);
        if (isEnglish) {
            btnNext.setVisibility(pageIndex < gifNames.size() - 1 ? View.VISIBLE : View.GONE);
        }
        else {
            btnNext.setVisibility(pageIndex < imageIds.size() - 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Renders the current page and then refreshes the buttons. Both branches update the buttons
     * only when pageIndex is within the page list, so an out-of-range index leaves the previous
     * image and buttons in place.
     */
    public final void showPage() {
        if (isEnglish) {
            titleView.setText(getString(titleIds.get(pageIndex)));
            detailView.setText(getString(detailIds.get(pageIndex)));
            // Title and detail are set before this check, so on the English path the index must
            // also be valid for the two fifteen-entry string lists.
            if (pageIndex <gifNames.size()) {
                // Used as the base URL, so the relative src "gt1.gif" resolves inside the
                // quick_guide asset folder.
                String assetPath = "file:///android_asset/quick_guide/";
                String gifName = gifNames.get(pageIndex);

                // The width follows the name prefix: gt names (extra-large screens) get 512 and gs
                // names get 310. For example, page 0 on a tablet gives gt1.gif at width 512.
                String html = "<img src=\"" + AssetHelper.joinString(new StringBuilder(), gifName, ".gif") +
                        "\" width=\"" + (gifName.startsWith("gt") ? "512" : "310") + "\">";

                webView.loadDataWithBaseURL(assetPath, html, "text/html", "UTF-8", "");

                updateNavButtons();
            }
        }
        else {
            if (pageIndex < imageIds.size()) {
                // Resolves the drawable through the application context held in AppSettings rather
                // than this activity.
                imageView.setImageDrawable(AppSettings.appContext.getResources().getDrawable(imageIds.get(pageIndex)));
                updateNavButtons();
            }
        }
    }

    /**
     * An interstitial ad is loaded on each resume unless ScoreHelper reports sync as enabled.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (!ScoreHelper.isSyncEnabled()) {
            InterstitialAdCache.loadAd();
        }
    }
}
