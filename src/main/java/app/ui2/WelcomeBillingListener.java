/*
 * Billing and discovery callbacks for WelcomeActivity. c() receives purchases and records the full
 * version and song library ones through ScoreHelper. It then either schedules a refresh when
 * ScoreHelper.isPremiumLocked() is true, or queries subscription purchases with a
 * WelcomeSubscriptionListener. d() receives product details, keeps the two one-time products in
 * ScoreHelper and AppSettings, and posts PriceLabelTask to update their buttons.
 */
package app.ui2;

import android.os.Handler;

import app.dispatch.DiscoveryCallback;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.task2.TaskDispatcher;

import com.android.billingclient.api.Purchase;
import com.sc.pianosight.WelcomeActivity;

import billing.ProductInfo;
import billing.ProductQuery;
import billing.PurchaseQueryBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WelcomeBillingListener implements y1.i_2, DiscoveryCallback, y1.j_2 {
    public final WelcomeActivity activity;

    public WelcomeBillingListener(WelcomeActivity welcomeActivity) {
        this.activity = welcomeActivity;
    }

    @Override
    public void onDiscoveryTimeout() {
        // Class discovery callbacks only post work to the handler; they change no state here.
        this.activity.handler.post(new DispatchTask(this, 8));
    }

    @Override
    public void onServiceFound(String str) {
        // The found service name is passed to TaskDispatcher with kind 24 on the activity's
        // handler.
        this.activity.handler.post(new TaskDispatcher(24, this, str));
    }

    @Override
    public void c(List list) {
        Iterator<Purchase> it = list.iterator();
        while (it.hasNext()) {
            ArrayList<String> arrayListA = it.next().a();
            int size = arrayListA.size();
            int i = 0;
            // Each string from a() is compared case-insensitively: a purchase listing both ids
            // saves both, and unknown ids are skipped.
            while (i < size) {
                String str = arrayListA.get(i);
                i++;
                if ("fullversion".equalsIgnoreCase(str)) {
                    ScoreHelper.saveFullVersion();
                } else if ("full.song.library".equalsIgnoreCase(str)) {
                    ScoreHelper.saveFullSongLibrary();
                }
            }
        }
        // When isPremiumLocked() is true, the subscription query is skipped and the activity
        // schedules a refresh instead.
        if (ScoreHelper.isPremiumLocked()) {
            WelcomeActivity instance = WelcomeActivity.instance;
            this.activity.scheduleRefresh();
            return;
        }
        try {
            // The subscription query hands its results to a new WelcomeSubscriptionListener, whose
            // c() continues the chain; any exception here is rethrown unchecked.
            PurchaseQueryBuilder purchaseQuery = new PurchaseQueryBuilder();
            purchaseQuery.productType = "subs";
            ScoreHelper.textStyle.queryPurchases(new ProductQuery(purchaseQuery, (byte) 0), new WelcomeSubscriptionListener(this.activity));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void d(ArrayList arrayList) {
        Handler handler = this.activity.handler;
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object productDetails = arrayList.get(i);
            i++;
            ProductInfo productDetails2 = (ProductInfo) productDetails;
            // Products are matched on field c. A match stores the product in a ScoreHelper static
            // and the a field of a() in AppSettings before posting, so PriceLabelTask reads the
            // new value. Other products are ignored, and every element must be a ProductInfo or
            // the cast throws.
            if ("fullversion".equalsIgnoreCase(productDetails2.c)) {
                ScoreHelper.fontRegular = productDetails2;
                AppSettings.userLocale = productDetails2.a().a;
                handler.post(new PriceLabelTask(this, 0));
            } else if ("full.song.library".equalsIgnoreCase(productDetails2.c)) {
                ScoreHelper.fontSmall = productDetails2;
                AppSettings.userCountry = productDetails2.a().a;
                handler.post(new PriceLabelTask(this, 1));
            }
        }
    }
}
