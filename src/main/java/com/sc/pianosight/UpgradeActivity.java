/*
 * Offers three-month, one-year, lifetime and song-library purchases, an HTML upgrade-options panel
 * and an activation-code panel, and applies completed purchases. onCreate stores a
 * BillingConnector, with this activity as its listener, in ScoreHelper.billingClient. Each buy
 * button launches a billing flow on that client from product details held in ScoreHelper. Results
 * come back through onPurchasesUpdated, which acknowledges new purchases, records entitlements in
 * ScoreHelper and posts UpgradeTask through mainHandler. The handlers rely on the views and client
 * that onCreate sets up.
 */
package com.sc.pianosight;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.billingclient.api.Purchase;
import com.sc.pianosightfree.R;

import app.midi.AppSettings;
import app.midi.ScoreHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.task2.TaskDispatcher;

import org.json.JSONObject;

import app.ui2.UiCallbackAdapter;
import app.ui2.BaseActivity;
import app.ui2.UpgradeTask;

import billing.AcknowledgeParams;
import billing.BillingConnector;
import billing.BillingParamsBuilder;
import billing.BillingParamsList;
import billing.BillingResponse;
import billing.ProductInfo;
import billing.PurchaseFlowParams;
import billing.PurchaseUpdatedListener;

import app.callback.ScreenCallback;

public class UpgradeActivity extends BaseActivity implements PurchaseUpdatedListener {
	// general properties
	public static final int ACTIVITY_TYPE = 0;
	
	// control references
	public LinearLayout upgradeLayout;
	public WebView upgradeOptionsWebView;
	public Button threeMonthButton;
	public Button oneYearButton;
	public Button lifetimeButton;
	public Button fullSongLibraryButton;
	public RelativeLayout activationLayout;
	public EditText activationCodeInput;

	// ui thread handler
    public final Handler mainHandler = new Handler();

	public UpgradeActivity() {
		super(0);
	}

	/**
	 * Builds a one-entry flow list from ScoreHelper.fontSymbol as product details and
	 * ScoreHelper.lastText as offer token, then launches it. While fontSymbol is null, a
	 * not-available dialog is shown and logged instead.
	 */
	public void btnOneYearSubscriptionPressed(View view) {
		AppSettings.logEvent("Press_buy_one_year_full_version");
		
		// purchase full version
		if (ScoreHelper.fontSymbol != null) {
			ArrayList productDetails = new ArrayList<>();
			BillingParamsBuilder productDetailsParams = new BillingParamsBuilder();
			productDetailsParams.setProductDetails(ScoreHelper.fontSymbol);
			productDetailsParams.setOfferToken(ScoreHelper.lastText);
			productDetails.add(productDetailsParams.build());

			BillingParamsList billingParamsBuilder = PurchaseFlowParams.newBuilder();
			billingParamsBuilder.setParamsList(productDetails);
			PurchaseFlowParams billingParams = billingParamsBuilder.build();

			ScoreHelper.billingClient.launchBillingFlow(this, billingParams);
		} else {
			ScoreHelper.showMessageDialog(this, getString(R.string.item_not_available_for_purchase), null);
			AppSettings.logEvent("Item_one_year_not_available_for_purchase");
		}
	}

	/**
	 * Same steps as the one-year handler, but with ScoreHelper.fontLarge and ScoreHelper.fontName.
	 * Unlike startPurchase, it has no try/catch around building or launching the flow.
	 */
	public void btnThreeMonthSubscriptionPressed(View view) {
		AppSettings.logEvent("Press_buy_three_month_full_version");
		
		// purchase full version
		if (ScoreHelper.fontLarge != null) {
			ArrayList productDetails = new ArrayList<>();
			BillingParamsBuilder productDetailsParams = new BillingParamsBuilder();
			productDetailsParams.setProductDetails(ScoreHelper.fontLarge);
			productDetailsParams.setOfferToken(ScoreHelper.fontName);
			productDetails.add(productDetailsParams.build());

			BillingParamsList billingParamsBuilder = PurchaseFlowParams.newBuilder();
			billingParamsBuilder.setParamsList(productDetails);
			PurchaseFlowParams billingParams = billingParamsBuilder.build();

			ScoreHelper.billingClient.launchBillingFlow(this, billingParams);
		} else {
			ScoreHelper.showMessageDialog(this, getString(R.string.item_not_available_for_purchase), null);
			AppSettings.logEvent("Item_three_months_not_available_for_purchase");
		}
	}

	/**
	 * Lifetime and song-library purchases go through startPurchase, which sets no offer token.
	 */
	public void btnLifetimeFullVersionPressed(View view) {
		AppSettings.logEvent("Press_buy_lifetime_full_version");
		
		// purchase full version
        this.startPurchase(ScoreHelper.fontRegular);
	}

	public void btnFullSongLibraryPressed(View view) {
		AppSettings.logEvent("Press_buy_full_song_library");
		
		// purchase full song library
        this.startPurchase(ScoreHelper.fontSmall);
	}
	
	/**
	 * upgradeLayout is null when the inflated layout has no loUpgrade view; in that case the
	 * rotate-screen dialog at the end is shown instead of the panel.
	 */
	public void btnUpgradeOptionsPressed(View view) {
		AppSettings.logEvent("View_upgrade_options");
		
		// show upgrade options
		if (upgradeLayout != null) {
			upgradeLayout.setVisibility(LinearLayout.VISIBLE);
			
			// load html for webview
			String upgradeHTML;
			
			// Tablets get a separate page. The folder comes from the app_language string, so a
			// phone with app_language set to en loads context_help/en/Upgrade_full_version.html
			// from the assets.
			if (AppSettings.isExtraLargeScreen) {
			    upgradeHTML = "Upgrade_full_version_tablet.html";
			} else {
			    upgradeHTML = "Upgrade_full_version.html";
			}
			
			String upgradeURL = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + upgradeHTML;
			upgradeOptionsWebView.loadUrl(upgradeURL);
			
			return;
		}
		
		// rotate message
		ScoreHelper.showMessageDialog(this, getString(R.string.please_rotate_screen), null);
	}
	
	public void btnUpgradeClosePressed(View view) {
		upgradeLayout.setVisibility(LinearLayout.GONE);
	}
	
	public void btnShowActivationPanel(View view) {
		AppSettings.logEvent("Press_show_activation_panel");
		
		activationLayout.setVisibility(RelativeLayout.VISIBLE);
	}
	
	public void btnCancelActivatePressed(View view) {
		activationLayout.setVisibility(RelativeLayout.GONE);
		
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// The window token of the etActivationCode view tells the input method which window's
		// keyboard to close; flag 0 asks for no special hiding behaviour.
		imm.hideSoftInputFromWindow(findViewById(R.id.etActivationCode).getWindowToken(), 0);
	}
	
	public void btnBenefitsClosePressed(View view) {
		finish();
	}
	
	public void btnActivatePressed(View view) {
		// Upper-casing with Locale.US keeps case mapping independent of the device language, so
		// typing ab12 gives AB12 on every device.
		String userCode = activationCodeInput.getText().toString().toUpperCase(Locale.US);
		
		if (userCode.length() == 0) {
			ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_activation_code), null);
			return;
		}
		
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etActivationCode).getWindowToken(), 0);
		
		// check activation code
		int colorKey = AppSettings.colorKey0;
		
		// Codes shorter than 11 characters are rejected here without background work. For example,
		// ABCDE12345 (10 characters) shows the invalid dialog, while an 11-character code goes on
		// to the thread.
		if (userCode.length() < 11) {
			ScoreHelper.showMessageDialog(this, getString(R.string.activation_code_invalid), new ScreenCallback(this, 25));
			return;
		}

		// The check runs on a new thread through TaskDispatcher, given this activity and the
		// upper-cased code; this method returns at once.
		new Thread(new TaskDispatcher(16, this, userCode)).start();
	}
	
	// UI methods

    @Override
	public final void attachBaseContext(Context base) {
		// Every resource lookup in this activity, such as getString, goes through the context that
		// ScoreHelper.applyLocale returns.
		super.attachBaseContext(ScoreHelper.applyLocale(base));
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_upgrade);
		// This screen's own billing client, so that its purchases come back here.
		ScoreHelper.billingClient = new BillingConnector(this, this);

		// init control references
		LinearLayout benefitsLayout = findViewById(R.id.loBenefits);
		// Any of these is null when the inflated layout lacks its id; onResume checks
		// threeMonthButton and btnUpgradeOptionsPressed checks upgradeLayout.
		upgradeLayout = findViewById(R.id.loUpgrade);
		upgradeOptionsWebView = findViewById(R.id.wvUpgradeOptions);
		threeMonthButton = findViewById(R.id.btnThreeMonthSubscription);
		threeMonthButton = findViewById(R.id.btnThreeMonthSubscription);
		oneYearButton = findViewById(R.id.btnOneYearSubscription);
		lifetimeButton = findViewById(R.id.btnLifetimeFullVersion);
		fullSongLibraryButton = findViewById(R.id.btnFullSongLibrary);
		activationLayout = findViewById(R.id.loActivate);
		activationCodeInput = findViewById(R.id.etActivationCode);
	}
	
	@Override
	public final void onResume() {
		super.onResume();

		AppSettings.logEvent("View_upgrade_screen");
		
		// checks
		if (threeMonthButton == null) {
			// A null threeMonthButton means this layout has no purchase buttons, so the user is
			// asked to rotate and the labels are left unset.
			ScoreHelper.showMessageDialog(this, getString(R.string.please_rotate_screen), null);
			return;
		}
		
		// show current prices
		if (AppSettings.userPhone != null) {
			// Labels are refreshed only once AppSettings.userPhone is set; userToken, userLocale
			// and userCountry are read without their own check. Each text is the title, the
			// setting's value in parentheses and, for subscriptions, a line break with the
			// payment-period text in parentheses.
			String threeMonthText = getText(R.string.full_version_3_months) + " (" + AppSettings.userPhone + ")\n(" + getString(R.string.pay_quarterly) + ")";
			threeMonthButton.setText(threeMonthText);
			String oneYearText = getText(R.string.full_version_1_year) + " (" + AppSettings.userToken + ")\n(" + getString(R.string.pay_yearly) + ")";
			oneYearButton.setText(oneYearText);
			lifetimeButton.setText(getText(R.string.full_version_lifetime) + " (" + AppSettings.userLocale + ")");
			fullSongLibraryButton.setText(getText(R.string.full_song_library) + " (" + AppSettings.userCountry + ")");
		}
	}

	/**
	 * Launches a single-product flow for the given ProductInfo on ScoreHelper.billingClient. Any
	 * exception is shown as "Upgrade failed:" plus its localized message instead of reaching the
	 * button handler.
	 */
	public final void startPurchase(ProductInfo font) {
        try {
            ArrayList productDetails = new ArrayList<>();
            BillingParamsBuilder productDetailsParams = new BillingParamsBuilder();
            productDetailsParams.setProductDetails(font);
            productDetails.add(productDetailsParams.build());

            BillingParamsList billingParamsBuilder = PurchaseFlowParams.newBuilder();
            billingParamsBuilder.setParamsList(productDetails);
            PurchaseFlowParams billingParams = billingParamsBuilder.build();

            ScoreHelper.billingClient.launchBillingFlow(this, billingParams);
        } catch (Exception e) {
            // purchase failed
            ScoreHelper.showMessageDialog(this, "Upgrade failed: " + e.getLocalizedMessage(), null);
        }
    }

	// billing methods

	@Override
	public final void onPurchasesUpdated(BillingResponse billingResult, List purchases) {
		// handle response
		if (billingResult.responseCode == 0 && purchases != null) {
			// purchased items information
			for (Purchase purchase : (List<Purchase>) purchases) {
				// check purchase state
                JSONObject purchaseObj = purchase.c;
				// This code is reached only for response code 0 with a non-null list. Code 1 is
				// ignored silently, and any other code shows a dialog, for example "Error code: 7.
				// Please try again later!". Purchases that are neither PURCHASED nor PENDING are
				// skipped.
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					// acknowledge purchase for unacknowledged items
                    if (!purchaseObj.optBoolean("acknowledged", true)) {
                        // An acknowledgement is sent only when purchaseObj has acknowledged
                        // explicitly false, because a missing field defaults to true. The token
                        // comes from token, falls back to purchaseToken, and is an empty string if
                        // both are absent.
                        String token = purchaseObj.optString("token", purchaseObj.optString("purchaseToken"));
                        if (token == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                        AcknowledgeParams params = new AcknowledgeParams();
                        params.purchaseToken = token;

                        // Nothing waits on the acknowledgement result, so the entitlements below
                        // are granted in the same pass.
                        ScoreHelper.billingClient.acknowledgePurchase(params, new UiCallbackAdapter(this, 0));
                    }

					// handle each item purchased
					ArrayList<String> skus = purchase.a();
					
					// Each product id is matched case-insensitively against four known ids;
					// unknown ids are ignored, and a purchase carrying several known ids runs each
					// matching branch. Each branch saves the entitlement through ScoreHelper, logs
					// the purchase duration, and posts an UpgradeTask with its own argument (0 to
					// 3). mainHandler was built with no Looper while the activity was constructed,
					// so those tasks run on that thread.
					for (String sku : skus) {
						if ("fullversion".equalsIgnoreCase(sku)) {
							ScoreHelper.saveFullVersion();
							
							AppSettings.logPurchaseDuration();
							
							// run on main thread
							mainHandler.post(new UpgradeTask(this, 0));
						} else if ("full.song.library".equalsIgnoreCase(sku)) {
							ScoreHelper.saveFullSongLibrary();
							
							AppSettings.logPurchaseDuration();
							
							// run on main thread
							mainHandler.post(new UpgradeTask(this, 1));
						} else if ("pianoetutor.threemonths".equalsIgnoreCase(sku)) {
							ScoreHelper.markThreeMonthActive();
							
							AppSettings.logPurchaseDuration();
							
							// run on main thread
							mainHandler.post(new UpgradeTask(this, 2));
						} else if ("pianoetutor.oneyear".equalsIgnoreCase(sku)) {
							ScoreHelper.markOneYearActive();
							
							AppSettings.logPurchaseDuration();
							
							// run on main thread
							mainHandler.post(new UpgradeTask(this, 3));
						}
					}
				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					// alert user purchase is pending
					ScoreHelper.showMessageDialog(this, "Purchase is pending!", null);
				}
			}
		} else if (billingResult.responseCode == 1) {
			// do nothing
		} else {
			// purchase did not execute successfully
			ScoreHelper.showMessageDialog(this, "Error code: " + billingResult.responseCode + ". Please try again later!", null);
		}
	}
}
