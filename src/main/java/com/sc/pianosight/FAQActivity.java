/*
 * Shows ten FAQ text labels, gathered in faqLabels. onCreate binds each label and attaches one
 * shared MultiTouchHandler to all of them. onResume loads an interstitial ad only when
 * isSyncEnabled returns false, and Done closes the screen.
 */
package com.sc.pianosight;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;
import app.ui2.BaseActivity;
import app.ui2.MultiTouchHandler;

import com.sc.pianosightfree.R;

import java.util.ArrayList;

public class FAQActivity extends BaseActivity {
    public TextView faqLabel1;
    public TextView faqLabel10;
    public TextView faqLabel2;
    public TextView faqLabel3;
    public TextView faqLabel4;
    public TextView faqLabel5;
    public TextView faqLabel6;
    public TextView faqLabel7;
    public TextView faqLabel8;
    public TextView faqLabel9;
    public ArrayList<TextView> faqLabels;

    public FAQActivity() {
        super(0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        this.faqLabel1 = (TextView) findViewById(R.id.lblFaq1);
        this.faqLabel2 = (TextView) findViewById(R.id.lblFaq2);
        this.faqLabel3 = (TextView) findViewById(R.id.lblFaq3);
        this.faqLabel4 = (TextView) findViewById(R.id.lblFaq4);
        this.faqLabel5 = (TextView) findViewById(R.id.lblFaq5);
        this.faqLabel6 = (TextView) findViewById(R.id.lblFaq6);
        this.faqLabel7 = (TextView) findViewById(R.id.lblFaq7);
        this.faqLabel8 = (TextView) findViewById(R.id.lblFaq8);
        this.faqLabel9 = (TextView) findViewById(R.id.lblFaq9);
        this.faqLabel10 = (TextView) findViewById(R.id.lblFaq10);
        // Putting the labels in a list lets one loop attach the touch listener to all ten.
        this.faqLabels = new ArrayList<>();
        this.faqLabels.add(this.faqLabel1);
        this.faqLabels.add(this.faqLabel2);
        this.faqLabels.add(this.faqLabel3);
        this.faqLabels.add(this.faqLabel4);
        this.faqLabels.add(this.faqLabel5);
        this.faqLabels.add(this.faqLabel6);
        this.faqLabels.add(this.faqLabel7);
        this.faqLabels.add(this.faqLabel8);
        this.faqLabels.add(this.faqLabel9);
        this.faqLabels.add(this.faqLabel10);
        // A single handler instance serves every label, so any state it keeps is shared across
        // them.
        MultiTouchHandler handler = new MultiTouchHandler(this, 0);
        for (TextView t : this.faqLabels) {
            t.setOnTouchListener(handler);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Ads load only when isSyncEnabled returns false, the same check the other screens use.
        if (!ScoreHelper.isSyncEnabled()) {
            InterstitialAdCache.loadAd();
        }
    }

    public void btnDonePressed(View view) {
        finish();
    }
}
