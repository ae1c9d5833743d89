/*
 * Subscription side of WelcomeActivity's billing chain. c() receives purchases, marks the
 * three-month and one-year subscriptions active through ScoreHelper, and stores false in the
 * active flag of any plan missing from the list. Unless ScoreHelper.isPremiumLocked() is true, it
 * then queries details for the two one-time products, answered by WelcomeBillingListener.d, and
 * for the two subscriptions, answered by a new instance's d(). That d() keeps each plan's details
 * and first offer in statics and posts PlanPriceLabelTask to label the plan buttons.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Handler;

import app.dispatch.StatusCallback;
import app.midi.AppSettings;
import app.midi.ScoreHelper;

import com.android.billingclient.api.Purchase;
import com.sc.pianosight.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;

import billing.ProductInfo;
import billing.s2_2;

public final class WelcomeSubscriptionListener implements y1.i_2, StatusCallback, y1.j_2 {
    public final WelcomeActivity activity;

    public WelcomeSubscriptionListener(WelcomeActivity welcomeActivity) {
        this.activity = welcomeActivity;
    }

    @Override
    public void onConnectResult(String str, boolean z) {
        // The result is passed on with kind 2; BluetoothEnableListener posts the same runnable
        // with kind 1.
        this.activity.handler.post(new JoinClassResultRunnable(this, z, str, 2));
    }

    @Override
    public void c(List list) {
        // z records a one-year purchase and z2 a three-month purchase; both start false and can
        // only become true.
        boolean z = false;
        String str = "one_year_active";
        boolean z2 = false;
        for (Purchase purchase : (List<Purchase>) list) {
            ArrayList<String> arrayListA = purchase.a();
            int size = arrayListA.size();
            int i = 0;
            while (i < size) {
                String str2 = arrayListA.get(i);
                i++;
                String str3 = str2;
                // The inner tests repeat the outer one, so a three-month id runs only
                // markThreeMonthActive(); the one-year branch below works the same way.
                if ("pianoetutor.threemonths".equalsIgnoreCase(str3)) {
                    if ("pianoetutor.threemonths".equalsIgnoreCase(str3)) {
                        ScoreHelper.markThreeMonthActive();
                    } else if ("pianoetutor.oneyear".equalsIgnoreCase(str3)) {
                        ScoreHelper.markOneYearActive();
                    }
                    z2 = true;
                } else if ("pianoetutor.oneyear".equalsIgnoreCase(str3)) {
                    if ("pianoetutor.threemonths".equalsIgnoreCase(str3)) {
                        ScoreHelper.markThreeMonthActive();
                    } else if ("pianoetutor.oneyear".equalsIgnoreCase(str3)) {
                        ScoreHelper.markOneYearActive();
                    }
                    z = true;
                }
            }
        }
        // When no three-month purchase was seen, the stored active flag is set to false, but only
        // if the preferences already hold the three_month_full_version key. Where that key is
        // absent, nothing is written. commit() writes synchronously.
        if (!z2) {
            SharedPreferences sharedPreferences = AppSettings.appContext.getSharedPreferences("pianosight", 0);
            if (sharedPreferences.contains("three_month_full_version")) {
                SharedPreferences.Editor editorEdit = sharedPreferences.edit();
                editorEdit.putBoolean("three_month_active", false);
                editorEdit.commit();
            }
        }
        if (!z) {
            // The same reset applies to the one-year plan, writing the one_year_active key held in
            // str.
            SharedPreferences sharedPreferences2 = AppSettings.appContext.getSharedPreferences("pianosight", 0);
            if (sharedPreferences2.contains("one_year_full_version")) {
                SharedPreferences.Editor editorEdit2 = sharedPreferences2.edit();
                editorEdit2.putBoolean(str, false);
                editorEdit2.commit();
            }
        }
        // When this is true, no product details are requested and the activity schedules a
        // refresh.
        if (ScoreHelper.isPremiumLocked()) {
            WelcomeActivity instance = WelcomeActivity.instance;
            this.activity.scheduleRefresh();
            return;
        }
        ArrayList arrayList = new ArrayList();
        // Each s2_2 gets a product id in k and the product type in l before the result of a() is
        // added to the list.
        s2_2 fullVersionProduct = new s2_2();
        fullVersionProduct.k = "fullversion";
        fullVersionProduct.l = "inapp";
        arrayList.add(fullVersionProduct.a());
        s2_2 songLibraryProduct = new s2_2();
        songLibraryProduct.k = "full.song.library";
        songLibraryProduct.l = "inapp";
        arrayList.add(songLibraryProduct.a());
        x0.h_2 inAppProductList = new x0.h_2();
        inAppProductList.e(arrayList);
        // The one-time list is answered by WelcomeBillingListener, whose d() fills the lifetime
        // and song library labels.
        ScoreHelper.textStyle.queryProductDetails(inAppProductList, new WelcomeBillingListener(this.activity));
        ArrayList arrayList2 = new ArrayList();
        s2_2 threeMonthProduct = new s2_2();
        threeMonthProduct.k = "pianoetutor.threemonths";
        threeMonthProduct.l = "subs";
        arrayList2.add(threeMonthProduct.a());
        s2_2 oneYearProduct = new s2_2();
        oneYearProduct.k = "pianoetutor.oneyear";
        oneYearProduct.l = "subs";
        arrayList2.add(oneYearProduct.a());
        x0.h_2 subscriptionProductList = new x0.h_2();
        subscriptionProductList.e(arrayList2);
        // The subscription list is answered by a new instance of this class for the same activity,
        // so its d() labels the plan buttons.
        ScoreHelper.textStyle.queryProductDetails(subscriptionProductList, new WelcomeSubscriptionListener(this.activity));
    }

    @Override
    public void d(ArrayList arrayList) {
        Handler handler = this.activity.handler;
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object productDetails = arrayList.get(i);
            int i2 = i + 1;
            ProductInfo productDetails2 = (ProductInfo) productDetails;
            // Each element is matched on its id in c. Its list h must not be empty, or get(0)
            // throws, and the first offer's b.a is also read at index 0.
            String str = productDetails2.c;
            List price = productDetails2.h;
            if ("pianoetutor.threemonths".equalsIgnoreCase(str)) {
                ScoreHelper.fontLarge = productDetails2;
                // Only the first offer is used. Its a goes to ScoreHelper.fontName, and the a of
                // the first entry in b.a goes to AppSettings.userPhone, which PlanPriceLabelTask
                // kind 0 shows on the three-month button.
                y1.g offer = (y1.g) price.get(0);
                ScoreHelper.fontName = offer.a;
                AppSettings.userPhone = ((y1.f_2) offer.b.a.get(0)).a;
                handler.post(new PlanPriceLabelTask(this, 0));
            } else if ("pianoetutor.oneyear".equalsIgnoreCase(productDetails2.c)) {
                ScoreHelper.fontSymbol = productDetails2;
                // The one-year plan does the same with ScoreHelper.lastText and
                // AppSettings.userToken, for PlanPriceLabelTask kind 1.
                y1.g offer2 = (y1.g) price.get(0);
                ScoreHelper.lastText = offer2.a;
                AppSettings.userToken = ((y1.f_2) offer2.b.a.get(0)).a;
                handler.post(new PlanPriceLabelTask(this, 1));
            }
            // i2 is computed before the body, so the index advances once per element whichever
            // branch ran.
            i = i2;
        }
    }
}
