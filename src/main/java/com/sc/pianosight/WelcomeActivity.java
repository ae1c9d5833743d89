/*
 * Runs the landscape home screen of the piano app. onCreate inflates the layout, stores dozens of
 * views in fields, loads native libraries, works out a two-letter country code, opens the billing
 * connection and prepares sign-in. Public handlers that take a View then show or hide overlay
 * panels, play bundled demo videos, load bundled help pages into a WebView and start other
 * screens. Purchases go from the purchase buttons through purchaseItem or the subscription
 * handlers into BillingConnector.launchBillingFlow, and come back through onPurchasesUpdated,
 * which saves the entitlement through ScoreHelper and posts ActivationTask work to the handler.
 * Account and classroom actions check form fields on the UI thread and pass the request to a
 * background thread or a foreground service, while much state is shared through static fields of
 * AppSettings, ScoreHelper, NsdChatClient and TagQueue.
 */
package com.sc.pianosight;

import app.ui2.BaseActivity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import classroom.ClassClientService;
import classroom.ClassServerService;
import app.dispatch.NsdChatClient;
import app.dispatch.TagQueue;
import app.dispatch.TaskRunnable;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;

import com.sc.pianosightfree.R;

import app.midi.AppSettings;
import app.midi.InterstitialAdCache;
import app.midi.ScoreHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import signin.GoogleSignInHelper;

import app.ui2.ActivationTask;
import app.ui2.DismissDialogListener;
import app.ui2.RadioSelectListener;
import app.ui2.RegisterTask;
import app.ui2.ServerRequestTask;
import app.ui2.UiCallbackAdapter;
import app.ui2.WelcomeBillingListener;
import app.ui2.WelcomeDialogListener;
import app.ui2.WelcomeSubscriptionListener;

import api.StatusException;

import ads.AdRequestSettings;
import com.google.android.gms.ads.MobileAds;

import billing.AcknowledgeParams;
import billing.BillingConnector;
import billing.BillingParamsBuilder;
import billing.BillingParamsList;
import billing.BillingResponse;
import billing.BillingStateListener;
import billing.ProductInfo;
import billing.PurchaseFlowParams;
import billing.PurchaseUpdatedListener;

import app.notation.ResultStore;
import app.task.BackgroundTask;
import tasks.Task;
import app.ui.MultiActionClickListener;

/**
 * Home screen: menus, demo videos, help pages, purchases, sign-in and the classroom features.
 */
public class WelcomeActivity extends BaseActivity implements PurchaseUpdatedListener, BillingStateListener {

   /**
    * Request code checked in onActivityResult; only results carrying 10 are read as sign-in
    * results.
    */
   private static final int SIGN_IN_REQUEST = 10;
   /**
    * Created with the no-argument constructor, so it is bound to the looper of the thread that
    * builds the activity, which is the main thread; Runnables posted from onPurchasesUpdated and
    * scheduleRefresh run there.
    */
   public final Handler handler = new Handler();
   /**
    * Show/hide flags for the five password fields. Each starts false (masked) and is flipped by
    * its own show handler, which also swaps the button label between show and hide.
    */
   public boolean loginPasswordShown = false;
   public boolean forgotPasswordShown = false;
   public boolean forgotRetypedPasswordShown = false;
   public boolean registerPasswordShown = false;
   public boolean registerRetypedPasswordShown = false;
   /**
    * Set to the most recently created activity in onCreate and not cleared in onDestroy, so code
    * elsewhere can reach this screen statically.
    */
   public static WelcomeActivity instance;
   /**
    * Native library folder taken from ApplicationInfo in onCreate; every file in it is then passed
    * to System.load.
    */
   public static String nativeLibraryPath;
   public RelativeLayout leftMenu;
   public LinearLayout leftMenuContainer;
   public TextView userNameText;
   public TextView joinedClassNameText;
   public Button createClassButton;
   public Button manageClassButton;
   public Button viewOldClassResultsButton;
   public Button joinClassButton;
   public TextView fullVersionStatusText;
   /**
    * Overlay panels such as this one stay in the layout the whole time and are only switched
    * between VISIBLE and GONE by the handlers below.
    */
   public RelativeLayout loginLayout;
   public EditText emailField;
   public EditText passwordField;
   public RelativeLayout forgotPasswordLayout;
   public EditText forgotEmailField;
   public EditText forgotSecurityCodeField;
   public EditText forgotPasswordField;
   public EditText forgotRetypedPasswordField;
   public RelativeLayout registerLayout;
   public EditText registerEmailField;
   public EditText registerPasswordField;
   public EditText registerRetypedPasswordField;
   public EditText registerNameField;
   public Spinner ageSpinner;
   public RelativeLayout editUserInfoLayout;
   public EditText userNameField;
   public RelativeLayout createClassLayout;
   public EditText classNameField;
   public RelativeLayout joinClassLayout;
   public RadioGroup classChooserGroup;
   public EditText studentNameField;
   public RelativeLayout oldClassesLayout;
   public RadioGroup oldClassChooserGroup;
   public RelativeLayout menuLayout;
   public LinearLayout menuContainer;
   public Button childrenLessonsButton;
   public ImageButton windowsMacButton;
   public Button facebookButton;
   public Button emailButton;
   public Button reviewButton;
   public Button purchaseButton;
   public Button manageSubscriptionButton;
   public Button quitDeviceButton;
   public SignInButton signInButton;
   public LinearLayout demoVideoLayout;
   public LinearLayout demoVideoButtonsLayout;
   public LinearLayout demoVideoLaptopLayout;
   public VideoView demoVideoView;
   public MediaController mediaController;
   public Button learnMoreButton;
   public RelativeLayout faqLayout;
   public WebView faqWebView;
   public RelativeLayout bottomLayout;
   public LinearLayout benefitsLayout;
   public LinearLayout upgradeLayout;
   public WebView upgradeWebView;
   public LinearLayout purchaseLayout;
   public Button buyFullVersionButton;
   public Button activateButton;
   public Button threeMonthSubscriptionButton;
   public Button oneYearSubscriptionButton;
   public Button lifetimeFullVersionButton;
   public Button fullSongLibraryButton;
   public RelativeLayout activateLayout;
   public EditText activationCodeField;
   public RelativeLayout waitingLayout;
   public LinearLayout userInfoContainer;
   public TextView signedInUserNameText;
   /**
    * Class picked in the join dialog; btnJoinClassPressed resets it to null before discovery, and
    * btnOkChooseClassPressed copies it into NsdChatClient.serviceName.
    */
   public String selectedClassName;
   /**
    * Name typed into the join dialog, read when its OK button is pressed and also shown in the
    * left menu.
    */
   public String studentName;
   /**
    * Old class result chosen in the old results dialog; it defaults to the first entry when the
    * list is built and is copied into AppSettings.oldClassName on OK.
    */
   public String selectedOldClassName;
   /**
    * Built at the end of onCreate from the default sign-in options plus the email request.
    */
   public GoogleSignInHelper googleSignInClient;
   /**
    * Discovery results for the join dialog. Both lists are emptied before each new discovery, so
    * ids and names from an earlier run do not pile up.
    */
   public final ArrayList joinableClassIds = new ArrayList();
   public final ArrayList joinableClassNames = new ArrayList();
   /**
    * Radio buttons built for the old results dialog, in the same order as
    * ResultStore.displayNames, so index 0 matches the first name.
    */
   public final ArrayList oldClassRadioButtons = new ArrayList();
   public TextView appNameText;
   public TextView appVersionText;
   public RelativeLayout videoPlayerLayout;
   public RelativeLayout videoPlayerBeeLayout;
   /**
    * Set true when onActivityResult starts the auth request, so the check in onResume does not
    * send a second request while this flag is set.
    */
   public boolean signInPending = false;
   public boolean statusChecked = false;

   public WelcomeActivity() {
      super(0);
   }

   /**
    * Sizes the demo VideoView to a 16:9 box. Its height snaps down to a fixed step (1280, 800,
    * 600, 400, 300, 200, 150 or 100 dp) below the display height less the layout's bottom padding
    * and a 40 dp margin. Example at density 2 with a 1080 px tall display and no padding: usable
    * height is 1080 - 80 = 1000 px, the first test it passes is the 400 dp (800 px) one, so the
    * view becomes 800 px high and 800 * 16 / 9 = 1422 px wide.
    */
   public void adjustVideoSize() {
      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();

      display.getSize(size);

      // Uses the height of the display in its current orientation; onCreate locks the activity to
      // landscape.
      int orientationScreenSize = size.y;
      float density = AppSettings.appContext.getResources().getDisplayMetrics().density;
      float usedOrientationScreenHeight =
         orientationScreenSize - demoVideoLayout.getPaddingBottom() - 40 * density;
      float videoHeight;
      float videoWidth;

      // Each step is compared and chosen in pixels (dp times density), so the same steps apply on
      // any screen density.
      if(usedOrientationScreenHeight > 1280 * density)
         videoHeight = 1280 * density;
      else if(usedOrientationScreenHeight > 800 * density)
         videoHeight = 800 * density;
      else if(usedOrientationScreenHeight > 600 * density)
         videoHeight = 600 * density;
      else if(usedOrientationScreenHeight > 400 * density)
         videoHeight = 400 * density;
      else if(usedOrientationScreenHeight > 300 * density)
         videoHeight = 300 * density;
      else if(usedOrientationScreenHeight > 200 * density)
         videoHeight = 200 * density;
      else if(usedOrientationScreenHeight > 150 * density)
         videoHeight = 150 * density;
      else
         videoHeight = density * 100;

      // Width follows from the chosen height at 16:9 and is cut to whole pixels when stored below.
      videoWidth = (videoHeight * 16) / 9f;

      ViewGroup.LayoutParams par = demoVideoView.getLayoutParams();
      par.width = (int)videoWidth;
      par.height = (int)videoHeight;
   }

   /**
    * Shows the video panel in place of the demo picker buttons and plays the raw resource with the
    * given id. A MediaController is created and attached only when none exists;
    * btnCloseDemoVideoPressed sets it back to null after stopping playback, so the next call
    * builds a new one anchored to the VideoView.
    */
   public void playDemoVideo(int id) {
      demoVideoLayout.setVisibility(View.VISIBLE);
      demoVideoButtonsLayout.setVisibility(View.GONE);

      if(mediaController == null) {
         mediaController = new MediaController(this);
         mediaController.setAnchorView(demoVideoView);
         demoVideoView.setMediaController(mediaController);

         Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + id);
         demoVideoView.setVideoURI(video);

         adjustVideoSize();

         demoVideoView.start();
      }
      else {
         Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + id);
         demoVideoView.setVideoURI(video);

         adjustVideoSize();

         demoVideoView.start();
      }
   }

   /**
    * Billing result callback. On response code 0 with a non-null list, each purchase in state 1 is
    * first acknowledged if its JSON says so, then every product id it carries is matched without
    * regard to case against the four known ids. A match saves that entitlement through
    * ScoreHelper, logs the purchase duration and posts an ActivationTask with a per-product code
    * (2, 4, 5 or 6) to the handler. A purchase in state 2 shows a pending message, code 1 is
    * passed over with no message, and any other code shows its number to the user.
    */
   @Override
   public void onPurchasesUpdated(BillingResponse result, List purchases) {
      int responseCode = result.responseCode;
      if(responseCode == 0 && purchases != null) {
         for(Purchase purchase : (List<Purchase>)purchases) {
            int purchaseState = purchase.getPurchaseState();
            JSONObject json = purchase.c;
            if(purchaseState == 1) {
               // A missing acknowledged key counts as already acknowledged through the default
               // true, so only an explicit false leads to the acknowledge call.
               if(!json.optBoolean("acknowledged", true)) {
                  // Reads the token key, falling back to purchaseToken when token is absent.
                  String token = json.optString("token", json.optString("purchaseToken"));
                  if(token == null)
                     throw new IllegalArgumentException("Purchase token must be set");
                  AcknowledgeParams params = new AcknowledgeParams();
                  params.purchaseToken = token;
                  // The acknowledgement runs through the billing connector, with UiCallbackAdapter
                  // code 3 receiving the reply.
                  ScoreHelper.textStyle.acknowledgePurchase(params, new UiCallbackAdapter(this, 3));
               }
               // One purchase can list several product ids. Each one is checked, so a single
               // update can unlock more than one item.
               ArrayList products = purchase.a();
               int count = products.size();
               for(int i = 0; i < count; i++) {
                  String product = (String)products.get(i);
                  if("fullversion".equalsIgnoreCase(product)) {
                     ScoreHelper.saveFullVersion();
                     AppSettings.logPurchaseDuration();
                     // Posted to the handler rather than run here, so the follow-up work runs on
                     // the handler's thread.
                     handler.post(new ActivationTask(this, 2));
                     continue;
                  }
                  if("full.song.library".equalsIgnoreCase(product)) {
                     ScoreHelper.saveFullSongLibrary();
                     AppSettings.logPurchaseDuration();
                     handler.post(new ActivationTask(this, 4));
                     continue;
                  }
                  if("pianoetutor.threemonths".equalsIgnoreCase(product)) {
                     ScoreHelper.markThreeMonthActive();
                     AppSettings.logPurchaseDuration();
                     handler.post(new ActivationTask(this, 5));
                     continue;
                  }
                  if("pianoetutor.oneyear".equalsIgnoreCase(product)) {
                     ScoreHelper.markOneYearActive();
                     AppSettings.logPurchaseDuration();
                     handler.post(new ActivationTask(this, 6));
                  }
               }
               // A state 1 purchase is done at this point; the pending check below is skipped.
               continue;
            }
            if(purchase.getPurchaseState() == 2)
               ScoreHelper.showMessageDialog(this, "Purchase is pending!", null);
         }
      }
      else if(responseCode != 1) {
         ScoreHelper.showMessageDialog(this, "Error code: " + result.responseCode + ". Please try again later!", null);
      }
   }

   /**
    * Once the billing connection reports code 0, refreshAccount starts ActivationTask code 0 on a
    * new thread; on any other code nothing is refreshed.
    */
   @Override
   public void onBillingSetupFinished(BillingResponse result) {
      if(result.responseCode == 0)
         refreshAccount();
   }

   /**
    * Nothing is reconnected here; the shown code starts the connection only in onCreate.
    */
   @Override
   public void onBillingServiceDisconnected() {
   }

   /**
    * Opens a mail app on the feedback address with a subject that holds the app version;
    * startActivity throws ActivityNotFoundException if no app handles mailto.
    */
   public void btnFeedbackPressed(View view) {
      AppSettings.logEvent("Press_feedback");

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@company.example"));
      intent.putExtra(Intent.EXTRA_SUBJECT, "Android - App: 6.8.2. Feedback");
      startActivity(intent);
   }

   /**
    * Same as the feedback button, but sent to the support address with a support subject.
    */
   public void btnSupportPressed(View view) {
      AppSettings.logEvent("Press_support");

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@app.example"));
      intent.putExtra(Intent.EXTRA_SUBJECT, "Android - App: 6.8.2. Support");
      startActivity(intent);
   }

   /**
    * Each demo handler plays one raw video resource through playDemoVideo and then logs its own
    * analytics event.
    */
   public void btnDemoMusescorePressed(View view) {
      playDemoVideo(R.raw.demo_musescore);

      AppSettings.logEvent("Watch_demo_musescore");
   }

   public void btnDemoVideoOnLaptopPressed(View view) {
      playDemoVideo(R.raw.demo_desktop);

      AppSettings.logEvent("Watch_demo_video_on_laptop");
   }

   /**
    * Vietnamese builds get the Vietnamese phone demo; every other app language gets the English
    * one.
    */
   public void btnDemoVideoOnPhonePressed(View view) {
      String language = getString(R.string.app_language);
      int id = "vi".equals(language) ? R.raw.demo_vi : R.raw.demo_en;

      playDemoVideo(id);

      AppSettings.logEvent("Watch_demo_video_on_phone");
   }

   public void btnDemoVideoOnChromebookPressed(View view) {
      playDemoVideo(R.raw.demo_chromebook);

      AppSettings.logEvent("Watch_demo_chromebook");
   }

   /**
    * Picks the community page id from the app language (vi, es, or the default), sets
    * AppSettings.isOfflineMode and opens the page. If the com.facebook.katana package is
    * installed, the page opens through that app's own URI scheme. A NameNotFoundException from
    * getPackageInfo, or any failure when starting that intent, falls through to the https address
    * in a browser.
    */
   public void btnFacebookPressed(View view) {
      AppSettings.logEvent("Tap_fb_button");

      String groupId;
      if("vi".equals(getString(R.string.app_language)))
         groupId = "examplepagevn";
      else if("es".equals(getString(R.string.app_language)))
         groupId = "examplepagees";
      else
         groupId = "examplepage";
      AppSettings.isOfflineMode = true;
      try {
         this.getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/" + groupId)));
      }
      catch(Exception e) {
         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + groupId)));
      }
   }

   /**
    * Opens a mail app on the contact address, with no subject.
    */
   public void btnEmailPressed(View view) {
      Uri uri = Uri.parse("mailto:info@company.example");

      Intent myIntent = new Intent(Intent.ACTION_VIEW);
      myIntent.setData(uri);
      startActivity(myIntent);
   }

   /**
    * Help pages are bundled per language under the assets folder context_help/<app_language>/. A
    * _tablet variant is chosen on extra large screens, and the page is shown in the FAQ overlay,
    * which btnFaqOKPressed hides.
    */
   public void btnHelpMusescorePressed(View view) {
      AppSettings.logEvent("Press_HelpMusescore");

      String pageName = AppSettings.isExtraLargeScreen ? "Import_songs_tablet_home_screen.html" : "Import_songs_home_screen.html";
      faqLayout.setVisibility(View.VISIBLE);
      String filePath = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + pageName;
      faqWebView.loadUrl(filePath);
   }

   public void btnHelpDemoOnLaptopPressed(View view) {
      AppSettings.logEvent("Press_HelpDemoOnLaptop");

      String pageName = AppSettings.isExtraLargeScreen ? "Run_app_on_laptop_tablet.html" : "Run_app_on_laptop.html";
      faqLayout.setVisibility(View.VISIBLE);
      String filePath = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + pageName;
      faqWebView.loadUrl(filePath);
   }

   /**
    * Chooses the external keyboard help page. English builds pick a country variant for au, nz, hk
    * or ca, Spanish builds one for mx, and all others the generic page, each with a tablet form on
    * extra large screens. Example: an English build with country code nz on a phone loads
    * en/Connect_external_keyboard_nz.html.
    */
   public void btnHelpDemoOnPhonePressed(View view) {
      AppSettings.logEvent("Press_HelpDemoOnPhone");

      String pageName;
      if("en".equals(getString(R.string.app_language))) {
         String country = AppSettings.getCountryCode();
         if("au".equalsIgnoreCase(country))
            pageName = AppSettings.isExtraLargeScreen ? "Connect_external_keyboard_tablet_au.html" : "Connect_external_keyboard_au.html";
         else if("nz".equalsIgnoreCase(country))
            pageName = AppSettings.isExtraLargeScreen ? "Connect_external_keyboard_tablet_nz.html" : "Connect_external_keyboard_nz.html";
         else if("hk".equalsIgnoreCase(country))
            pageName = AppSettings.isExtraLargeScreen ? "Connect_external_keyboard_tablet_hk.html" : "Connect_external_keyboard_hk.html";
         else if("ca".equalsIgnoreCase(country))
            pageName = AppSettings.isExtraLargeScreen ? "Connect_external_keyboard_tablet_ca.html" : "Connect_external_keyboard_ca.html";
         else
            pageName = AppSettings.isExtraLargeScreen ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";
      }
      else if("es".equals(getString(R.string.app_language))) {
         String country = AppSettings.getCountryCode();

         if("mx".equalsIgnoreCase(country))
            pageName = AppSettings.isExtraLargeScreen ? "Connect_external_keyboard_tablet_mx.html" : "Connect_external_keyboard_mx.html";
         else
            pageName = AppSettings.isExtraLargeScreen ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";
      }
      else
         pageName = AppSettings.isExtraLargeScreen ? "Connect_external_keyboard_tablet.html" : "Connect_external_keyboard.html";

      faqLayout.setVisibility(View.VISIBLE);
      String filePath = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + pageName;
      faqWebView.loadUrl(filePath);
   }

   /**
    * Help, quick guide and tutorials each open their own activity with no extras.
    */
   public void btnHelpContentPressed(View view) {
      Intent intent = new Intent(this, HelpActivity.class);

      startActivity(intent);
   }

   public void btnQuickGuidePressed(View view) {
      Intent intent = new Intent(this, QuickGuideActivity.class);

      startActivity(intent);
   }

   public void btnTutorialsPressed(View view) {
      Intent intent = new Intent(this, TutorialsActivity.class);

      startActivity(intent);
   }

   /**
    * Shows the upgrade overlay and loads the language's upgrade page into its WebView;
    * btnUpgradeClosePressed hides it again.
    */
   public void btnUpgradeNowPressed(View view) {
      AppSettings.logEvent("Press_upgrade_now_btn");

      upgradeLayout.setVisibility(View.VISIBLE);

      String pageName = AppSettings.isExtraLargeScreen ? "Upgrade_full_version_tablet.html" : "Upgrade_full_version.html";
      String filePath = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + pageName;
      upgradeWebView.loadUrl(filePath);
   }

   public void btnUpgradeClosePressed(View view) {
      upgradeLayout.setVisibility(View.GONE);
   }

   /**
    * Opens an external web page in a browser app.
    */
   public void btnLearnMorePressed(View view) {
      AppSettings.logEvent("Press_learn_more_button");

      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://videos.example/keyboard.aspx")));
   }

   /**
    * A tap on the menu backdrop collapses both menus to their 120 x 60 dp button size, the same
    * state that setMenuExpanded(false) and setLeftMenuExpanded(false) produce.
    */
   public void loMenuPressed(View view) {
      menuLayout.getLayoutParams().width = (int)(120 * AppSettings.screenDensity);
      menuLayout.getLayoutParams().height = (int)(60 * AppSettings.screenDensity);
      menuContainer.setVisibility(View.GONE);
      leftMenu.getLayoutParams().width = (int)(120 * AppSettings.screenDensity);
      leftMenu.getLayoutParams().height = (int)(60 * AppSettings.screenDensity);
      leftMenuContainer.setVisibility(View.GONE);
   }

   /**
    * Toggles the left account and classroom menu after collapsing the main menu, so only one of
    * them is open at a time. When it opens, its contents are refreshed: the joined class name with
    * its fixed prefix removed; Create and Join hidden while NsdChatClient has a socket; Manage
    * shown only when TagQueue has a class name; and View old results shown only when ResultStore
    * lists at least one result.
    */
   public void btnLeftMenuPressed(View view) {
      AppSettings.logEvent("Tap_left_menu_button");

      setMenuExpanded(false);
      if(leftMenuContainer.getVisibility() == View.VISIBLE)
         setLeftMenuExpanded(false);
      else {
         setLeftMenuExpanded(true);

         String className = NsdChatClient.getInstance().serviceName;
         if(className != null && className.length() > 0) {
            String prefix = "Piano eClassroom - ";
            // Example: a service named "Piano eClassroom - Grade 2" is shown as "Grade 2"; a name
            // without the prefix is shown as it is.
            if(className.startsWith(prefix))
               className = className.substring(prefix.length());
            joinedClassNameText.setText(getString(R.string.joined_class_name) + " " + className);
            joinedClassNameText.setVisibility(View.VISIBLE);
         }
         else
            joinedClassNameText.setVisibility(View.GONE);

         TagQueue.getInstance();
         createClassButton.setVisibility(NsdChatClient.getInstance().socket != null ? View.GONE : View.VISIBLE);
         manageClassButton.setVisibility(TagQueue.getInstance().className != null ? View.VISIBLE : View.GONE);
         ResultStore store = ResultStore.getInstance();
         // Result files are loaded only while displayNames is still null; later opens reuse the
         // list already loaded.
         if(store.displayNames == null)
            store.loadResultFiles();
         viewOldClassResultsButton.setVisibility(store.displayNames.size() > 0 ? View.VISIBLE : View.GONE);
         joinClassButton.setVisibility(NsdChatClient.getInstance().socket != null ? View.GONE : View.VISIBLE);
      }
   }

   /**
    * Collapses the left menu, then opens or closes the main menu depending on whether its
    * container is visible now.
    */
   public void btnMenuPressed(View view) {
      AppSettings.logEvent("Tap_menu_button");

      setLeftMenuExpanded(false);
      if(menuContainer.getVisibility() == View.VISIBLE)
         setMenuExpanded(false);
      else
         setMenuExpanded(true);
   }

   /**
    * Ignored while the demo video panel is open, like the content buttons below.
    */
   public void btnWindowsMacPressed(View view) {
      if(demoVideoLayout.getVisibility() == View.VISIBLE)
         return;
      AppSettings.logEvent("Press_WindowsMac");

      String pageName = !AppSettings.isExtraLargeScreen ? "Run_app_on_laptop.html" : "Run_app_on_laptop_tablet.html";
      faqLayout.setVisibility(View.VISIBLE);
      String filePath = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + pageName;
      faqWebView.loadUrl(filePath);
   }

   public void btnFaqPressed(View view) {
      AppSettings.logEvent("Press_FAQ");

      String pageName = !AppSettings.isExtraLargeScreen ? "FAQ.html" : "FAQ_tablet.html";
      faqLayout.setVisibility(View.VISIBLE);
      String filePath = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + pageName;
      faqWebView.loadUrl(filePath);
   }

   public void btnFaqOKPressed(View view) {
      faqLayout.setVisibility(View.GONE);
   }

   /**
    * Two-step close. While a video is shown (picker buttons hidden), the first press stops
    * playback, hides the MediaController, drops it and brings back the picker. A press while the
    * picker is visible hides the whole panel and shows the main menu button again.
    */
   public void btnCloseDemoVideoPressed(View view) {
      if(demoVideoButtonsLayout.getVisibility() == View.GONE) {
         demoVideoButtonsLayout.setVisibility(View.VISIBLE);

         if(demoVideoView != null) {
            demoVideoView.stopPlayback();

            if(mediaController != null) {
               mediaController.setVisibility(View.GONE);
               mediaController = null;
            }
         }
      }
      else {
         demoVideoLayout.setVisibility(View.GONE);

         demoVideoButtonsLayout.setVisibility(View.VISIBLE);
         menuLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The six content buttons share the same opening steps. They are ignored while the demo panel
    * is up. A tap while AppSettings.soundEnabled is false turns it on and logs an event. A tap
    * more than two hours after AppSettings.firstStartTime while metronomeEnabled is false turns
    * that on and logs a second event. Each event is logged only on the tap that flips its flag
    * from false.
    */
   public void btnSupplementaryExercisesPressed(View view) {
      if(demoVideoLayout.getVisibility() == View.VISIBLE)
         return;
      if(!AppSettings.soundEnabled) {
         AppSettings.logEvent("Tap_one_of_four_buttons");
         AppSettings.soundEnabled = true;
      }
      // 2L * 60L * 60L * 1000L is 7,200,000 ms, two hours, kept in long arithmetic so it matches
      // the long result of currentTimeMillis.
      if(AppSettings.metronomeEnabled == false && System.currentTimeMillis() - AppSettings.firstStartTime > 2L * 60L * 60L * 1000L) {
         AppSettings.logEvent("Tap_one_of_four_buttons_after_2h");
         AppSettings.metronomeEnabled = true;
      }

      Intent intent = new Intent(WelcomeActivity.this, SupplimentaryExercisesActivity.class);

      startActivity(intent);
   }

   public void btnAdultLessonsPressed(View view) {
      if(demoVideoLayout.getVisibility() == View.VISIBLE)
         return;
      if(!AppSettings.soundEnabled) {
         AppSettings.logEvent("Tap_one_of_four_buttons");
         AppSettings.soundEnabled = true;
      }
      if(AppSettings.metronomeEnabled == false && System.currentTimeMillis() - AppSettings.firstStartTime > 2L * 60L * 60L * 1000L) {
         AppSettings.logEvent("Tap_one_of_four_buttons_after_2h");
         AppSettings.metronomeEnabled = true;
      }

      // Adult and advanced lessons open the same LessonsActivity and differ only in the value left
      // in AppSettings.selectedInstrument (1 here, 2 for advanced).
      AppSettings.selectedInstrument = 1;
      Intent intent = new Intent(WelcomeActivity.this, LessonsActivity.class);

      startActivity(intent);
   }

   public void btnAdvancedLessonsPressed(View view) {
      if(demoVideoLayout.getVisibility() == View.VISIBLE)
         return;
      if(!AppSettings.soundEnabled) {
         AppSettings.logEvent("Tap_one_of_four_buttons");
         AppSettings.soundEnabled = true;
      }
      if(AppSettings.metronomeEnabled == false && System.currentTimeMillis() - AppSettings.firstStartTime > 2L * 60L * 60L * 1000L) {
         AppSettings.logEvent("Tap_one_of_four_buttons_after_2h");
         AppSettings.metronomeEnabled = true;
      }

      AppSettings.selectedInstrument = 2;
      Intent intent = new Intent(WelcomeActivity.this, LessonsActivity.class);

      startActivity(intent);
   }

   public void btnChildrenLessonsPressed(View view) {
      if(demoVideoLayout.getVisibility() == View.VISIBLE)
         return;
      if(!AppSettings.soundEnabled) {
         AppSettings.logEvent("Tap_one_of_four_buttons");
         AppSettings.soundEnabled = true;
      }
      if(AppSettings.metronomeEnabled == false && System.currentTimeMillis() - AppSettings.firstStartTime > 2L * 60L * 60L * 1000L) {
         AppSettings.logEvent("Tap_one_of_four_buttons_after_2h");
         AppSettings.metronomeEnabled = true;
      }

      Intent intent = new Intent(WelcomeActivity.this, LessonsChildrenActivity.class);

      startActivity(intent);
   }

   public void btnSongLibraryPressed(View view) {
      if(demoVideoLayout.getVisibility() == View.VISIBLE)
         return;
      if(!AppSettings.soundEnabled) {
         AppSettings.logEvent("Tap_one_of_four_buttons");
         AppSettings.soundEnabled = true;
      }
      if(AppSettings.metronomeEnabled == false && System.currentTimeMillis() - AppSettings.firstStartTime > 2L * 60L * 60L * 1000L) {
         AppSettings.logEvent("Tap_one_of_four_buttons_after_2h");
         AppSettings.metronomeEnabled = true;
      }

      Intent intent = new Intent(WelcomeActivity.this, SongsActivity.class);

      startActivity(intent);
   }

   public void btnUserImportedSongsPressed(View view) {
      if(demoVideoLayout.getVisibility() == View.VISIBLE)
         return;
      if(!AppSettings.soundEnabled) {
         AppSettings.logEvent("Tap_one_of_four_buttons");
         AppSettings.soundEnabled = true;
      }
      if(AppSettings.metronomeEnabled == false && System.currentTimeMillis() - AppSettings.firstStartTime > 2L * 60L * 60L * 1000L) {
         AppSettings.logEvent("Tap_one_of_four_buttons_after_2h");
         AppSettings.metronomeEnabled = true;
      }

      // Resets AppSettings.tempo to 0 before the imported songs screen opens.
      AppSettings.tempo = 0;
      Intent intent = new Intent(WelcomeActivity.this, UserImportedSongsActivity.class);

      startActivity(intent);
   }

   /**
    * The full song library and lifetime buttons each buy one product through purchaseItem, using
    * the product details held in ScoreHelper.
    */
   public void btnFullSongLibraryPressed(View view) {
      AppSettings.logEvent("Press_buy_full_song_library");
      purchaseItem(ScoreHelper.fontSmall);
   }

   public void btnLifetimeFullVersionPressed(View view) {
      AppSettings.logEvent("Press_buy_lifetime_full_version");
      purchaseItem(ScoreHelper.fontRegular);
   }

   /**
    * Flips the flag and relabels the button. When shown, the field's transformation is removed so
    * the text is plain; when hidden, a new PasswordTransformationMethod masks it again.
    */
   public void btnShowRegPasswordPressed(View view) {
      registerPasswordShown = !registerPasswordShown;
      ((Button)view).setText(getString(registerPasswordShown ? R.string.hide : R.string.show));
      registerPasswordField.setTransformationMethod(registerPasswordShown ? null : new PasswordTransformationMethod());
   }

   /**
    * Starts the three-month subscription purchase. If ScoreHelper.fontLarge is null, the user is
    * told the item is unavailable, an event is logged and no flow starts. Otherwise those details
    * and the offer token in ScoreHelper.fontName form a one-item params list for
    * launchBillingFlow. Unlike purchaseItem, exceptions from these billing calls are not caught
    * here.
    */
   public void btnThreeMonthSubscriptionPressed(View view) {
      AppSettings.logEvent("Press_buy_three_month_full_version");
      if(ScoreHelper.fontLarge == null) {
         ScoreHelper.showMessageDialog(this, getString(R.string.item_not_available_for_purchase), null);

         AppSettings.logEvent("Item_three_months_not_available_for_purchase");
         return;
      }
      ArrayList params = new ArrayList();

      BillingParamsBuilder builder = new BillingParamsBuilder();
      builder.setProductDetails(ScoreHelper.fontLarge);
      // Unlike purchaseItem, the subscription params carry an offer token as well as the product
      // details.
      builder.setOfferToken(ScoreHelper.fontName);
      params.add(builder.build());

      BillingParamsList p = PurchaseFlowParams.newBuilder();
      p.setParamsList(params);

      PurchaseFlowParams flowParams = p.build();

      ScoreHelper.textStyle.launchBillingFlow(this, flowParams);
   }

   /**
    * Same flow as the three-month button, using ScoreHelper.fontSymbol as details and
    * ScoreHelper.lastText as offer token.
    */
   public void btnOneYearSubscriptionPressed(View view) {
      AppSettings.logEvent("Press_buy_one_year_full_version");
      if(ScoreHelper.fontSymbol == null) {
         ScoreHelper.showMessageDialog(this, getString(R.string.item_not_available_for_purchase), null);

         AppSettings.logEvent("Item_one_year_not_available_for_purchase");
         return;
      }
      ArrayList params = new ArrayList();

      BillingParamsBuilder builder = new BillingParamsBuilder();
      builder.setProductDetails(ScoreHelper.fontSymbol);
      builder.setOfferToken(ScoreHelper.lastText);
      params.add(builder.build());

      BillingParamsList p = PurchaseFlowParams.newBuilder();
      p.setParamsList(params);

      PurchaseFlowParams flowParams = p.build();

      ScoreHelper.textStyle.launchBillingFlow(this, flowParams);
   }

   /**
    * Upper-cases the code with Locale.US so the result does not depend on the device locale; a
    * Turkish locale, for example, would turn i into a dotted capital I. It rejects an empty code,
    * hides the keyboard and sends the code through ServerRequestTask mode 1 on a background
    * thread.
    */
   public void btnActivatePressed(View view) {
      String code = activationCodeField.getText().toString().toUpperCase(Locale.US);
      if(code.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_activation_code), null);

         return;
      }

      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(findViewById(R.id.etActivationCode).getWindowToken(), 0);

      Thread t = new Thread(new ServerRequestTask(this, code, 1));
      t.start();
   }

   /**
    * Hides the activation panel and the keyboard opened for its code field.
    */
   public void btnCancelActivatePressed(View view) {
      activateLayout.setVisibility(View.GONE);

      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(findViewById(R.id.etActivationCode).getWindowToken(), 0);
   }

   /**
    * Opens the upgrade screen.
    */
   public void btnPurchaseIconPressed(View view) {
      int flavor = AppSettings.colorKey0;
      Intent intent = new Intent(this, UpgradeActivity.class);

      startActivity(intent);
   }

   /**
    * Wraps the base context with ScoreHelper.applyLocale before the activity uses it, so resource
    * lookups in this screen go through the context that call returns.
    */
   @Override
   public void attachBaseContext(Context newBase) {
      super.attachBaseContext(ScoreHelper.applyLocale(newBase));
   }

   /**
    * Set-up order matters here. The static instance and context are stored first, the layout is
    * inflated before any findViewById, settings are loaded only while AppSettings.firstStartTime
    * is still -1, and the billing connection starts after the country code is stored. If the
    * layout has no txtAppVersion view, a rotate prompt is shown and the rest of set-up is skipped,
    * leaving most view fields null.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      instance = this;
      // Falls back to the activity until the application context replaces it a few lines below, so
      // calls made in between still have a context.
      if(AppSettings.appContext == null)
         AppSettings.appContext = this;
      // An interstitial ad is preloaded only when ScoreHelper.isOfflineAllowed() returns false.
      if(!ScoreHelper.isOfflineAllowed()) {
         InterstitialAdCache.loadAd();
      }

      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      setContentView(R.layout.activity_welcome);
      AppSettings.displayLanguageCode = getString(R.string.app_language);

      AppSettings.appContext = getApplicationContext();
      AppSettings.screenDensity = AppSettings.appContext.getResources().getDisplayMetrics().density;
      // Extra large means the size bits of screenLayout are at least SCREENLAYOUT_SIZE_XLARGE;
      // help pages, the header size and the default staff size all depend on this flag.
      AppSettings.isExtraLargeScreen = (AppSettings.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
      // The staff size defaults to 7 on extra large screens and 6 elsewhere. It is written only
      // when no staffSize preference exists yet, so a value already saved is kept.
      if(!AppSettings.appContext.getSharedPreferences("pianosight", 0).contains("staffSize"))
         AppSettings.setStaffSize(AppSettings.isExtraLargeScreen ? 7 : 6);
      if(AppSettings.firstStartTime == -1)
         AppSettings.loadSettings();

      // Ad requests are tagged as child-directed with a "G" content rating
      MobileAds.setRequestConfiguration(new AdRequestSettings(1, "G"));

      try {
         getPackageManager().getPackageInfo(getPackageName(), 0);
         ActivityManager am = ((ActivityManager)getBaseContext().getSystemService(ACTIVITY_SERVICE));
         ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

         am.getMemoryInfo(memoryInfo);
      }
      catch(PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }

      String libraryDir = getBaseContext().getApplicationInfo().nativeLibraryDir;
      nativeLibraryPath = libraryDir;
      if(libraryDir != null) {
         libraryDir.endsWith("64");
         int flavor = AppSettings.colorKey0;
         nativeLibraryPath.contains("x86");
      }

      // Loads every native library found in the app's library folder
      File libDir = new File(nativeLibraryPath);
      // listFiles returns null when the folder cannot be listed, and then nothing is loaded.
      File[] libs = libDir.listFiles();
      if(libs != null) {
         for(int i = 0; i < libs.length; i++) {
            String libPath = libs[i].getAbsoluteFile().toString();
            try {
               System.load(libPath);
            }
            catch(Throwable ex) {
               ex.printStackTrace();
            }
         }
      }

      appNameText = findViewById(R.id.txtAppName);
      appNameText.setText(getString(R.string.app_name));

      appVersionText = findViewById(R.id.txtAppVersion);
      // A null here means the inflated layout has no version text, so the user is asked to rotate
      // and onCreate returns early; onResume checks purchaseLayout for the same case.
      if(appVersionText == null) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_rotate_screen), null);
         return;
      }
      leftMenu = findViewById(R.id.loLeftMenu);
      int menuFlavor = AppSettings.colorKey0;
      leftMenuContainer = findViewById(R.id.loLeftMenuContainer);
      userNameText = findViewById(R.id.tvUserName);
      joinedClassNameText = findViewById(R.id.tvJoinedClassName);
      Button loginButton = findViewById(R.id.btnLogIn);
      Button btnRegister = findViewById(R.id.btnRegister);
      createClassButton = findViewById(R.id.btnCreateClass);
      manageClassButton = findViewById(R.id.btnManageClass);
      viewOldClassResultsButton = findViewById(R.id.btnViewOldClassResults);
      joinClassButton = findViewById(R.id.btnJoinClass);
      fullVersionStatusText = findViewById(R.id.txtFullVersionStatus);
      loginLayout = findViewById(R.id.loLogin);
      emailField = findViewById(R.id.etEmail);
      passwordField = findViewById(R.id.etPassword);
      forgotPasswordLayout = findViewById(R.id.loForgotPassword);
      forgotEmailField = findViewById(R.id.etFPEmail);
      forgotSecurityCodeField = findViewById(R.id.etFPSecurityCode);
      forgotPasswordField = findViewById(R.id.etFPPassword);
      forgotRetypedPasswordField = findViewById(R.id.etFPRetypedPassword);
      registerLayout = findViewById(R.id.loRegister);
      registerEmailField = findViewById(R.id.etRegEmail);
      registerPasswordField = findViewById(R.id.etRegPassword);
      registerRetypedPasswordField = findViewById(R.id.etRegRetypedPassword);
      registerNameField = findViewById(R.id.etRegName);
      ageSpinner = (Spinner)findViewById(R.id.cbAge);
      // Age spinner: index 0 is the placeholder label and indices 1 to 97 hold ages 3 to 99, 98
      // entries in all, which btnOkRegisterPressed relies on.
      ArrayList<String> ages = new ArrayList<String>();
      ages.add(getString(R.string.age));
      for(int i = 3; i < 100; i++)
         ages.add("" + i);
      String[] items = new String[ages.size()];
      ages.toArray(items);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      ageSpinner.setAdapter(adapter);
      editUserInfoLayout = (RelativeLayout)findViewById(R.id.loEditUserInfo);
      userNameField = (EditText)findViewById(R.id.etUserName);
      createClassLayout = (RelativeLayout)findViewById(R.id.loCreateClass);
      classNameField = (EditText)findViewById(R.id.etClassName);
      joinClassLayout = (RelativeLayout)findViewById(R.id.loJoinClass);
      classChooserGroup = (RadioGroup)findViewById(R.id.rgClassChooser);
      studentNameField = (EditText)findViewById(R.id.etStudentName);
      oldClassesLayout = (RelativeLayout)findViewById(R.id.loLoadOldClasses);
      oldClassChooserGroup = (RadioGroup)findViewById(R.id.rgOldClassChooser);
      menuLayout = (RelativeLayout)findViewById(R.id.loMenu);
      menuContainer = (LinearLayout)findViewById(R.id.loMenuContainer);
      childrenLessonsButton = findViewById(R.id.btnChildrenLessons);
      windowsMacButton = findViewById(R.id.btnWindowsMac);
      facebookButton = findViewById(R.id.btnFacebook);
      emailButton = findViewById(R.id.btnEmail);
      reviewButton = findViewById(R.id.btnReview);
      Button demoVideosButton = findViewById(R.id.btnDemoVideos);
      Button faqButton = findViewById(R.id.btnFaq);
      purchaseButton = findViewById(R.id.btnPurchase);
      manageSubscriptionButton = findViewById(R.id.btnManageSubscription);
      quitDeviceButton = findViewById(R.id.btnQuitDevice);
      demoVideoLayout = (LinearLayout)findViewById(R.id.loDemoVideo);
      demoVideoButtonsLayout = (LinearLayout)findViewById(R.id.loDemoVideoButtons);
      demoVideoLaptopLayout = (LinearLayout)findViewById(R.id.loDemoVideoOnLaptop);
      demoVideoView = (VideoView)findViewById(R.id.videoView);
      learnMoreButton = findViewById(R.id.btnLearnMore);
      faqLayout = (RelativeLayout)findViewById(R.id.loFaqContainer);
      faqWebView = (WebView)findViewById(R.id.wvFaq);
      benefitsLayout = (LinearLayout)findViewById(R.id.loBenefits);
      upgradeLayout = (LinearLayout)findViewById(R.id.loUpgrade);
      upgradeWebView = (WebView)findViewById(R.id.wvUpgradeOptions);
      TextView txtLearnMore = (TextView)findViewById(R.id.txtFullVersionBenefit3);
      bottomLayout = (RelativeLayout)findViewById(R.id.loBottomContainer);
      Button lessonsBtn = (Button)findViewById(R.id.btnLessons);
      Button songsBtn = (Button)findViewById(R.id.btnSongLibrary);
      purchaseLayout = (LinearLayout)findViewById(R.id.loPurchase);
      buyFullVersionButton = (Button)findViewById(R.id.btnBuyFullVersion);
      activateButton = (Button)findViewById(R.id.btnActivate);
      threeMonthSubscriptionButton = (Button)findViewById(R.id.btnThreeMonthSubscription);
      oneYearSubscriptionButton = (Button)findViewById(R.id.btnOneYearSubscription);
      lifetimeFullVersionButton = (Button)findViewById(R.id.btnLifetimeFullVersion);
      fullSongLibraryButton = (Button)findViewById(R.id.btnFullSongLibrary);
      activateLayout = (RelativeLayout)findViewById(R.id.loActivate);
      activationCodeField = (EditText)findViewById(R.id.etActivationCode);
      TextView txtActivationCodesPurchaseLink = (TextView)findViewById(R.id.tvActivationCodesPurchaseLink);
      int activationFlavor = AppSettings.colorKey0;
      LinearLayout activationInfoLayout = (LinearLayout)findViewById(R.id.loActivationInfo);
      TextView txtActivationPrice = (TextView)findViewById(R.id.lblActivationPrice);
      waitingLayout = (RelativeLayout)findViewById(R.id.loWaiting);
      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int orientationScreenWidth = size.x;
      // Shrinks windowsMacButton when it would not fit in half the screen width beside the
      // children lessons button with a 30 dp gap. Example: a 1920 px wide display, a 600 px
      // children button and density 2 give 960 - 600 - 60 = 300 px; a 400 x 200 button (ratio 2)
      // becomes 300 x 150, so it keeps its shape.
      int menuButtonWidth = (int)((orientationScreenWidth / 2) - childrenLessonsButton.getLayoutParams().width - 30 * AppSettings.screenDensity);
      if(menuButtonWidth < windowsMacButton.getLayoutParams().width) {
         float ratio = (float)windowsMacButton.getLayoutParams().width / windowsMacButton.getLayoutParams().height;
         float h = menuButtonWidth / ratio;

         windowsMacButton.getLayoutParams().width = menuButtonWidth;
         windowsMacButton.getLayoutParams().height = (int)h;
      }
      // Vietnamese builds hide windowsMacButton, the community page button and the laptop demo
      // entry.
      if("vi".equals(getString(R.string.app_language))) {
         windowsMacButton.setVisibility(View.GONE);
         facebookButton.setVisibility(View.GONE);
         demoVideoLaptopLayout.setVisibility(View.GONE);
      }
      videoPlayerLayout = (RelativeLayout)findViewById(R.id.loVideoPlayer);
      videoPlayerBeeLayout = (RelativeLayout)findViewById(R.id.loVideoPlayerBEE);
      // Screens below extra large get a 20 sp title and a 100 dp header container.
      if(!AppSettings.isExtraLargeScreen) {
         appNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
         RelativeLayout headerPhoneContainer = (RelativeLayout)findViewById(R.id.loHeaderContainer);
         headerPhoneContainer.getLayoutParams().height = (int)(100 * AppSettings.screenDensity);
      }
      // Works out a lower-case two-letter country code, default us. The SIM country ISO is used
      // when it is exactly two characters. Otherwise CDMA phones read the home operator system
      // property by reflection and map its first three digits through the switch below, while
      // other phones use the network country ISO. If that still is not two characters, or there is
      // no TelephonyManager, the first locale's country is used. The result is stored in
      // AppSettings.lastSyncTag.
      String language = "us";
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if(tm != null) {
         String t = tm.getSimCountryIso();
         if(t == null || t.length() != 2) {
            if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
               try {
                  // SystemProperties is not part of the public SDK, so it is reached through
                  // reflection; any failure here leaves t null and the locale decides.
                  Class<?> c = Class.forName("android.os.SystemProperties");
                  Method get = c.getMethod("get", String.class);

                  t = (String)get.invoke(c, "ro.cdma.home.operator.numeric");
                  int mncCode;
                  try
                  {
                     // A value that is null, shorter than three characters or not numeric becomes
                     // -1 and lands in the default case, which leaves t null.
                     mncCode = Integer.parseInt(t.substring(0, 3));
                  }
                  catch(Exception e) {
                     mncCode = -1;
                  }
                  switch(mncCode)
                  {
                     case 310:
                     case 311:
                     case 312:
                     case 316:
                        t = "US";
                        break;
                     case 204:
                        t = "NL";
                        break;
                     case 232:
                        t = "AT";
                        break;
                     case 247:
                        t = "LV";
                        break;
                     case 255:
                        t = "UA";
                        break;
                     case 262:
                        t = "DE";
                        break;
                     case 283:
                        t = "AM";
                        break;
                     case 330:
                        t = "PR";
                        break;
                     case 414:
                        t = "MM";
                        break;
                     case 434:
                        t = "UZ";
                        break;
                     case 450:
                        t = "KR";
                        break;
                     case 455:
                        t = "MO";
                        break;
                     case 460:
                        t = "CN";
                        break;
                     case 619:
                        t = "SL";
                        break;
                     case 634:
                        t = "SD";
                        break;
                     default:
                        t = null;
                        break;
                  }
               }
               catch(Exception e) {
                  t = null;
               }
            }
            else {
               t = tm.getNetworkCountryIso();
            }
         }
         // Lower-cased so later comparisons with "vn" and the help page country checks match
         // whatever case the source returned.
         if(t != null && t.length() == 2)
            language = t.toLowerCase();
         else {
            Configuration config = getResources().getConfiguration();
            // getLocales().get(0) is the user's first preferred locale; its country may be empty,
            // which the length check rejects.
            String country = config.getLocales().get(0).getCountry();
            if(country != null && country.length() == 2)
               language = country.toLowerCase();
         }
      }
      else {
         Configuration config = getResources().getConfiguration();
         String country = config.getLocales().get(0).getCountry();

         if(country != null && country.length() == 2)
            language = country.toLowerCase();
      }

      AppSettings.lastSyncTag = language;
      // Creates the billing connector with this activity as both purchase and state listener;
      // startConnection then reports to onBillingSetupFinished, and onDestroy ends the connection.
      ScoreHelper.textStyle = new BillingConnector(this, this);
      ScoreHelper.textStyle.startConnection(this);
      // Unless the country is vn or the app language is vi, the activation code button is hidden
      // and the buy button is widened to 630 dp.
      if(!"vn".equalsIgnoreCase(AppSettings.lastSyncTag) && !"vi".equalsIgnoreCase(getString(R.string.app_language))) {
         buyFullVersionButton.getLayoutParams().width = (int)(630 * AppSettings.screenDensity);
         activateButton.setVisibility(View.GONE);
      }
      signInButton = (SignInButton)findViewById(R.id.sign_in_button);
      signInButton.setSize(SignInButton.SIZE_STANDARD);
      // Clicks on the sign-in button go through MultiActionClickListener with action code 5.
      signInButton.setOnClickListener(new MultiActionClickListener(this, 5));
      userInfoContainer = (LinearLayout)findViewById(R.id.loUserInfo);
      signedInUserNameText = (TextView)findViewById(R.id.txtUserName);

      // Builds the sign-in options from the default ones
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
      googleSignInClient = new GoogleSignInHelper(this, gso);
   }

   /**
    * Expanded fills the parent and shows the container; collapsed shrinks the frame to 120 x 60 dp
    * (240 x 120 px at density 2) and hides the container.
    */
   public void setLeftMenuExpanded(boolean b) {
      if(b) {
         leftMenu.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
         leftMenu.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
         leftMenuContainer.setVisibility(View.VISIBLE);
      }
      else {
         leftMenu.getLayoutParams().width = (int)(120 * AppSettings.screenDensity);
         leftMenu.getLayoutParams().height = (int)(60 * AppSettings.screenDensity);
         leftMenuContainer.setVisibility(View.GONE);
      }
   }

   /**
    * Same expand and collapse rule as setLeftMenuExpanded, applied to the main menu.
    */
   public void setMenuExpanded(boolean b) {
      if(b) {
         menuLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
         menuLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
         menuContainer.setVisibility(View.VISIBLE);
      }
      else {
         menuLayout.getLayoutParams().width = (int)(120 * AppSettings.screenDensity);
         menuLayout.getLayoutParams().height = (int)(60 * AppSettings.screenDensity);
         menuContainer.setVisibility(View.GONE);
      }
   }

   /**
    * Starts a one-item billing flow for the given product details with no offer token; the result
    * arrives in onPurchasesUpdated. Any exception while building or launching the flow is shown as
    * an "Upgrade failed" message with its text.
    */
   public void purchaseItem(ProductInfo font) {
      try {
         ArrayList params = new ArrayList();

         BillingParamsBuilder builder = new BillingParamsBuilder();
         builder.setProductDetails(font);
         params.add(builder.build());

         BillingParamsList p = PurchaseFlowParams.newBuilder();
         p.setParamsList(params);

         PurchaseFlowParams flowParams = p.build();

         ScoreHelper.textStyle.launchBillingFlow(this, flowParams);
      }
      catch(Exception e) {
         ScoreHelper.showMessageDialog(this, "Upgrade failed: " + e.getLocalizedMessage(), null);
      }
   }

   /**
    * Runs ActivationTask code 0 on a new thread, so it does not block the UI thread.
    */
   public void refreshAccount() {
      Thread t = new Thread(new ActivationTask(this, 0));
      t.start();
   }

   /**
    * Opens the name editor filled with NsdChatClient's student name, or left blank when none is
    * set.
    */
   public void tvUserNamePressed(View view) {
      editUserInfoLayout.setVisibility(View.VISIBLE);
      String name = NsdChatClient.getInstance().studentName;
      userNameField.setText(name == null ? "" : name);
   }

   public void btnCancelRegisterPressed(View view) {
      registerLayout.setVisibility(View.GONE);
   }

   public void btnCancelLoginPressed(View view) {
      loginLayout.setVisibility(View.GONE);
   }

   public void btnLoginPressed(View view) {
      loginLayout.setVisibility(View.VISIBLE);
   }

   public void btnCancelForgotPasswordPressed(View view) {
      forgotPasswordLayout.setVisibility(View.GONE);
   }

   /**
    * Copies the email already typed in the login form into the reset form.
    */
   public void btnForgotPasswordPressed(View view) {
      forgotPasswordLayout.setVisibility(View.VISIBLE);
      forgotEmailField.setText(emailField.getText());
   }

   public void btnCancelEditUserInfoPressed(View view) {
      editUserInfoLayout.setVisibility(View.GONE);
   }

   /**
    * Hides the keyboard first, then rejects an empty name. A name that passes is stored as
    * NsdChatClient's student name and shown in the left menu.
    */
   public void btnOkEditUserInfoPressed(View view) {
      InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(userNameField.getWindowToken(), 0);

      String studentName = userNameField.getText().toString();
      if(studentName == null || studentName.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_your_name), null);

         return;
      }
      NsdChatClient.getInstance().studentName = studentName;
      userNameText.setText(studentName);

      editUserInfoLayout.setVisibility(View.GONE);
   }

   /**
    * Checks, in order, the email, password, retyped password, that the two passwords match, the
    * name and the age, stopping at the first problem with a message. Only when all pass does
    * RegisterTask start on a background thread.
    */
   public void btnOkRegisterPressed(View view) {
      String email = registerEmailField.getText().toString();

      if(email == null || email.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_valid_email), null);

         return;
      }
      String password = registerPasswordField.getText().toString();
      if(password == null || password.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_password), null);

         return;
      }
      String retypedPassword = registerRetypedPasswordField.getText().toString();
      if(retypedPassword == null || retypedPassword.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_password), null);

         return;
      }
      if(!password.equals(retypedPassword)) {
         ScoreHelper.showMessageDialog(this, getString(R.string.passwords_not_match), null);

         return;
      }
      String name = registerNameField.getText().toString();
      if(name == null || name.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_your_name), null);

         return;
      }
      if(ageSpinner.getSelectedItemPosition() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_select_your_age), null);

         return;
      }
      // Turns the spinner position into an age: position 1 holds 3, so choosing 10 at position 8
      // gives 8 + 2 = 10.
      int age = ageSpinner.getSelectedItemPosition() + 2;
      Thread t = new Thread(new RegisterTask(this, email, password, name, age));
      t.start();
   }

   /**
    * Shows the outcome of a registration attempt. Status 0 closes the form and asks the user to
    * log in; any other value is reported with its number, for example "Registration failed (2)".
    */
   public void setRegistrationStatus(int status) {
      if(status == 0) {
         registerLayout.setVisibility(View.GONE);
         ScoreHelper.showMessageDialog(this, "Your account has been registered, please log in.", null);
      }
      else
         ScoreHelper.showMessageDialog(this, "Registration failed (" + status + "), please try again.", null);
   }

   public void btnCancelCreateClassPressed(View view) {
      createClassLayout.setVisibility(View.GONE);
   }

   public void btnCreateClassPressed(View view) {
      createClassLayout.setVisibility(View.VISIBLE);
   }

   /**
    * Confirmation dialog: Cancel goes to DismissDialogListener 14, and Yes runs
    * WelcomeDialogListener action 0.
    */
   public void btnQuitDevicePressed(View view) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

      alertDialogBuilder.setTitle(getString(R.string.quit_device));
      alertDialogBuilder.setMessage(getString(R.string.quit_device_confirmation));
      alertDialogBuilder.setCancelable(true);
      alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DismissDialogListener(14));
      alertDialogBuilder.setPositiveButton(getString(R.string.question_yes), new WelcomeDialogListener(this, 0));
      alertDialogBuilder.create().show();
   }

   /**
    * Opens the store's subscription management page in whatever app handles the link.
    */
   public void btnManageSubscriptionPressed(View view) {
      Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");

      Intent myIntent = new Intent(Intent.ACTION_VIEW);
      myIntent.setData(uri);
      startActivity(myIntent);
   }

   /**
    * Clears earlier discovery results and the selection, fills in the student name when one is
    * known, shows the waiting overlay and starts discovery with a WelcomeBillingListener receiving
    * the results.
    */
   public void btnJoinClassPressed(View view) {
      classChooserGroup.removeAllViews();
      joinableClassIds.clear();
      joinableClassNames.clear();
      selectedClassName = null;
      if(NsdChatClient.getInstance().studentName != null)
         studentNameField.setText(NsdChatClient.getInstance().studentName);

      waitingLayout.setVisibility(View.VISIBLE);

      NsdChatClient.getInstance().startDiscovery(new WelcomeBillingListener(this));
   }

   public void btnCancelChooseClassPressed(View view) {
      joinClassLayout.setVisibility(View.GONE);
   }

   /**
    * Requires a student name, then shows the waiting overlay, points NsdChatClient at the chosen
    * class with WelcomeSubscriptionListener as its connect callback, and starts ClassClientService
    * in the foreground with the start_service action. A failure to start the service is only
    * printed.
    */
   public void btnOkChooseClassPressed(View view) {
      studentName = studentNameField.getText().toString();

      if(studentName == null || studentName.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_student_name), null);

         return;
      }
      AppSettings.logEvent("eClassroom_joined_class");

      waitingLayout.setVisibility(View.VISIBLE);
      userNameText.setText(studentName);

      NsdChatClient client = NsdChatClient.getInstance();
      client.serviceName = selectedClassName;
      client.connectCallback = new WelcomeSubscriptionListener(this);

      try {
         Intent intent = new Intent(this, ClassClientService.class);
         int notificationId = ClassClientService.notificationId;
         intent.setAction("start_service");
         this.startForegroundService(intent);
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Stores the typed class name in TagQueue, logs the event and starts ClassServerService in the
    * foreground with the start_service action; a failure to start is only printed.
    */
   public void btnOkCreateClassPressed(View view) {
      String className = classNameField.getText().toString();
      TagQueue queue = TagQueue.getInstance();
      AppSettings.logEvent("eClassroom_created_class");

      queue.className = className;
      long broadcastTime = System.currentTimeMillis();

      try {
         Intent intent = new Intent(this, ClassServerService.class);
         int notificationId = ClassServerService.notificationId;
         intent.setAction("start_service");
         this.startForegroundService(intent);
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Collapses the left menu and opens ManageClassActivity in mode 0; the old results path opens
    * the same screen in mode 1.
    */
   public void btnManageClassPressed(View view) {
      setLeftMenuExpanded(false);

      AppSettings.classScreenMode = 0;
      Intent intent = new Intent(this, ManageClassActivity.class);

      startActivity(intent);
   }

   /**
    * Confirmation dialog: No runs WelcomeDialogListener action 1 and Yes runs action 2.
    */
   public void btnLeaveClassPressed(View view) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

      alertDialogBuilder.setTitle(getString(R.string.leave_class));
      alertDialogBuilder.setMessage(getString(R.string.leave_class_confirmation));
      alertDialogBuilder.setCancelable(true);
      alertDialogBuilder.setNegativeButton(getString(R.string.question_no), new WelcomeDialogListener(this, 1));
      alertDialogBuilder.setPositiveButton(getString(R.string.question_yes), new WelcomeDialogListener(this, 2));
      alertDialogBuilder.create().show();
   }

   /**
    * Shows the demo panel and hides the menu button; btnCloseDemoVideoPressed brings the menu
    * back.
    */
   public void btnDemoVideosPressed(View view) {
      AppSettings.logEvent("Tap_demo_videos_btn");

      demoVideoLayout.setVisibility(View.VISIBLE);
      menuLayout.setVisibility(View.GONE);
   }

   public void btnVideoPlayerOKPressed(View view) {
      videoPlayerLayout.setVisibility(View.GONE);
   }

   public void loVideoPlayerPressed(View view) {
      videoPlayerLayout.setVisibility(View.GONE);
   }

   public void btnVideoPlayerBEEOKPressed(View view) {
      videoPlayerBeeLayout.setVisibility(View.GONE);
   }

   public void loVideoPlayerBEEPressed(View view) {
      videoPlayerBeeLayout.setVisibility(View.GONE);
   }

   /**
    * Opens the demo panel and hides the bottom bar and the email and review buttons.
    * learnMoreButton is shown only when the country is vn or the app language is vi. The VideoView
    * then starts with a new MediaController and no new URI, so it plays whatever source the view
    * already holds.
    */
   public void btnDemoVideoBEEPressed(View view) {
      demoVideoLayout.setVisibility(View.VISIBLE);
      bottomLayout.setVisibility(View.INVISIBLE);
      emailButton.setVisibility(View.INVISIBLE);
      reviewButton.setVisibility(View.INVISIBLE);
      boolean isVietnam = "vn".equalsIgnoreCase(AppSettings.lastSyncTag) ||
         "vi".equalsIgnoreCase(getString(R.string.app_language));
      learnMoreButton.setVisibility(isVietnam ? View.VISIBLE : View.INVISIBLE);
      mediaController = null;
      mediaController = new MediaController(this);
      mediaController.setAnchorView(demoVideoView);
      demoVideoView.setMediaController(mediaController);
      adjustVideoSize();
      demoVideoView.start();

      AppSettings.logEvent("Watch_demo_video_BEE");
   }

   public void btnClassManagementHelpPressed(View view) {
      AppSettings.logEvent("ClassManagementHelp_Pressed");

      String pageName = AppSettings.isExtraLargeScreen ? "Class_management_help_tablet.html" : "Class_management_help.html";
      faqLayout.setVisibility(View.VISIBLE);
      String filePath = "file:///android_asset/context_help/" + getString(R.string.app_language) + "/" + pageName;
      faqWebView.loadUrl(filePath);
   }

   /**
    * Rating dialog: No goes to DismissDialogListener 15, and Yes runs WelcomeDialogListener action
    * 3.
    */
   public void btnReviewPressed(View view) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

      alertDialogBuilder.setTitle(getString(R.string.feedback_cap));
      alertDialogBuilder.setMessage(getString(R.string.rating_confirmation));
      alertDialogBuilder.setCancelable(true);
      alertDialogBuilder.setNegativeButton(getString(R.string.question_no), new DismissDialogListener(15));
      alertDialogBuilder.setPositiveButton(getString(R.string.question_yes), new WelcomeDialogListener(this, 3));
      alertDialogBuilder.create().show();
   }

   /**
    * Sets AppSettings.hasRated before the settings screen opens.
    */
   public void btnSettingsPressed(View view) {
      AppSettings.hasRated = true;
      Intent intent = new Intent(this, SettingActivity.class);

      startActivity(intent);
   }

   public void btnRegisterPressed(View view) {
      registerLayout.setVisibility(View.VISIBLE);
   }

   public void btnShowActivationPanel(View view) {
      AppSettings.logEvent("Press_show_activation_panel");

      activateLayout.setVisibility(View.VISIBLE);
   }

   public void btnCancelViewOldClassResultsPressed(View view) {
      oldClassesLayout.setVisibility(View.GONE);
   }

   /**
    * Hands the chosen old class to ManageClassActivity through AppSettings.oldClassName together
    * with mode 1.
    */
   public void btnOkViewOldClassResultsPressed(View view) {
      oldClassesLayout.setVisibility(View.GONE);

      AppSettings.oldClassName = selectedOldClassName;
      AppSettings.classScreenMode = 1;

      Intent intent = new Intent(this, ManageClassActivity.class);
      startActivity(intent);
   }

   /**
    * Rebuilds the old results chooser from ResultStore.displayNames, loading them on first use.
    * Each name gets a row 5 dp apart with a 40 x 30 dp radio button and a 400 x 25 dp label. Each
    * row is its own LinearLayout, and a RadioGroup only keeps its direct children mutually
    * exclusive, so RadioSelectListener receives the name and button to handle selection. The first
    * entry is checked by default.
    */
   public void btnViewOldClassResultsPressed(View view) {
      ResultStore mgr = ResultStore.getInstance();
      if(mgr.displayNames == null)
         mgr.loadResultFiles();
      ArrayList fileNames = mgr.displayNames;
      oldClassesLayout.setVisibility(View.VISIBLE);
      oldClassChooserGroup.removeAllViews();
      oldClassRadioButtons.clear();
      for(int i = 0; i < fileNames.size(); i++) {
         String name = (String)fileNames.get(i);

         LinearLayout lo = new LinearLayout(this);
         lo.setOrientation(LinearLayout.HORIZONTAL);
         LinearLayout.LayoutParams loParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         loParams.bottomMargin = (int)(5 * AppSettings.screenDensity);
         oldClassChooserGroup.addView(lo, loParams);
         RadioButton radioButton = new RadioButton(this);
         lo.addView(radioButton, new LinearLayout.LayoutParams((int)(40 * AppSettings.screenDensity), (int)(30 * AppSettings.screenDensity)));
         radioButton.setOnClickListener(new RadioSelectListener(this, name, radioButton, 0));
         oldClassRadioButtons.add(radioButton);
         TextView txtName = new TextView(this);
         txtName.setText(name);
         txtName.setTextSize(12f);
         txtName.setTextColor(Color.BLACK);
         lo.addView(txtName, new LinearLayout.LayoutParams((int)(400 * AppSettings.screenDensity), (int)(25 * AppSettings.screenDensity)));
      }
      if(fileNames.size() > 0) {
         ((RadioButton)oldClassRadioButtons.get(0)).setChecked(true);
         selectedOldClassName = (String)fileNames.get(0);
      }
   }

   /**
    * Collapses the left menu before opening the practice history screen.
    */
   public void btnPracticeHistoryPressed(View v) {
      setLeftMenuExpanded(false);

      Intent intent = new Intent(this, PracticeHistoryActivity.class);

      startActivity(intent);
   }

   public void btnShowLoginPasswordPressed(View view) {
      loginPasswordShown = !loginPasswordShown;
      ((Button)view).setText(getString(loginPasswordShown ? R.string.hide : R.string.show));
      passwordField.setTransformationMethod(loginPasswordShown ? null : new PasswordTransformationMethod());
   }

   public void btnBenefitsClosePressed(View view) {
      benefitsLayout.setVisibility(View.GONE);
   }

   public void btnShowFPPasswordPressed(View view) {
      forgotPasswordShown = !forgotPasswordShown;
      ((Button)view).setText(getString(forgotPasswordShown ? R.string.hide : R.string.show));
      forgotPasswordField.setTransformationMethod(forgotPasswordShown ? null : new PasswordTransformationMethod());
   }

   public void btnShowFPRetypepPasswordPressed(View view) {
      forgotRetypedPasswordShown = !forgotRetypedPasswordShown;
      ((Button)view).setText(getString(forgotRetypedPasswordShown ? R.string.hide : R.string.show));
      forgotRetypedPasswordField.setTransformationMethod(forgotRetypedPasswordShown ? null : new PasswordTransformationMethod());
   }

   public void btnShowRegRetypepPasswordPressed(View view) {
      registerRetypedPasswordShown = !registerRetypedPasswordShown;
      ((Button)view).setText(getString(registerRetypedPasswordShown ? R.string.hide : R.string.show));
      registerRetypedPasswordField.setTransformationMethod(registerRetypedPasswordShown ? null : new PasswordTransformationMethod());
   }

   /**
    * Spanish builds go straight to buying the lifetime product; other languages show the benefits
    * panel first.
    */
   public void btnBuyFullVersionPressed(View view) {
      AppSettings.logEvent("Press_buy_full_version");

      String language = getString(R.string.app_language);
      if("es".equals(language))
         purchaseItem(ScoreHelper.fontRegular);
      else
         benefitsLayout.setVisibility(View.VISIBLE);
   }

   /**
    * Rejects an empty email, then asks for a security code through ServerRequestTask mode 0 on a
    * background thread.
    */
   public void btnGetSecurityCodePressed(View view) {
      String email = forgotEmailField.getText().toString();
      if(email == null || email.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_valid_email), null);

         return;
      }
      Thread t = new Thread(new ServerRequestTask(this, email, 0));
      t.start();
   }

   /**
    * Checks the email, security code, both passwords and that they match, stopping at the first
    * problem; only then are they submitted with TaskRunnable code 13 on a background thread.
    */
   public void btnOkForgotPasswordPressed(View view) {
      String email = forgotEmailField.getText().toString();

      if(email == null || email.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_valid_email), null);

         return;
      }
      String securityCode = forgotSecurityCodeField.getText().toString();
      if(securityCode == null || securityCode.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_security_code), null);

         return;
      }
      String password = forgotPasswordField.getText().toString();
      if(password == null || password.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_password), null);

         return;
      }
      String retypedPassword = forgotRetypedPasswordField.getText().toString();
      if(retypedPassword == null || retypedPassword.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_password), null);

         return;
      }
      if(!password.equals(retypedPassword)) {
         ScoreHelper.showMessageDialog(this, getString(R.string.passwords_not_match), null);

         return;
      }
      Thread t = new Thread(new TaskRunnable((Object)this, (Object)email, (Object)password, (Object)securityCode, 13));
      t.start();
   }

   /**
    * Rejects an empty email or password, then logs in through BackgroundTask code 21 on a
    * background thread.
    */
   public void btnOkLoginPressed(View view) {
      String email = emailField.getText().toString();
      String password = passwordField.getText().toString();

      if(email == null || email.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_valid_email), null);

         return;
      }
      if(password == null || password.length() == 0) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_enter_password), null);

         return;
      }
      Thread t = new Thread(new BackgroundTask(this, email, password, 21, false));
      t.start();
   }

   /**
    * Ends the billing connection held in ScoreHelper.textStyle when one exists; the static field
    * itself stays set.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();

      BillingConnector billingClient = ScoreHelper.textStyle;
      if(billingClient != null)
         billingClient.endConnection();
   }

   /**
    * Clears AppSettings.songTitle and stores the result of ScoreHelper.isPremiumLocked in
    * AppSettings.hasPurchased before SongDetailActivity opens.
    */
   public void btnRandomExercisePressed(View v) {
      AppSettings.songTitle = null;
      AppSettings.hasPurchased = ScoreHelper.isPremiumLocked();
      Intent newIntent = new Intent(this, SongDetailActivity.class);

      startActivity(newIntent);
   }

   /**
    * Runs each time the screen returns. It hides the keyboard, sets the purchase and subscription
    * buttons again, rebuilds the full version status line from preferences and shows either the
    * sign-in button or the signed-in name. It also opens the demo panel once when
    * AppSettings.needToShowDemoVideos asks for it, then posts ActivationTask code 7.
    */
   @Override
   public void onResume() {
      super.onResume();

      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(findViewById(R.id.activity_welcome).getWindowToken(), 0);
      // purchaseLayout stays null when onCreate returned early, so the rest of this method would
      // hit null views; the rotate prompt is shown instead.
      if(purchaseLayout == null) {
         ScoreHelper.showMessageDialog(this, getString(R.string.please_rotate_screen), null);

         return;
      }
      purchaseButton.setVisibility(ScoreHelper.isPremiumLocked() ? View.GONE : View.VISIBLE);
      manageSubscriptionButton.setVisibility(ScoreHelper.isTrialAvailable() ? View.VISIBLE : View.GONE);
      int flavor = AppSettings.colorKey0;
      appVersionText.setText(getString(R.string.version) + " 6.8.2");
      {
         SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("pianosight", 0);
         String fullVersionStatus;
         // Any lifetime key wins over a subscription, and the three-month key is checked before
         // the one-year key, so only one status is shown.
         if(prefs.contains("full_version") ||
            prefs.contains("full_song_library") ||
            prefs.contains("full_version_bee") ||
            prefs.contains("lifetime_full_version_activated") ||
            prefs.contains("full_song_library_activated"))
            fullVersionStatus = AppSettings.appContext.getString(R.string.lifetime_full_version);
         else if(prefs.contains("three_month_full_version_activated")) {
            // A missing expiration date reads as 0, which formats as the start of the epoch.
            long expDate = prefs.getLong("three_month_full_version_activated_expiration_date", 0);
            Date d = new Date(expDate);
            String language = AppSettings.appContext.getString(R.string.app_language);
            String expirationDate;
            // Vietnamese builds show the date as day-month-year digits; other builds use a short
            // month name from the default locale.
            if("vi".equalsIgnoreCase(language))
               expirationDate = (new SimpleDateFormat("dd-MM-yyyy")).format(d);
            else
               expirationDate = (new SimpleDateFormat("dd MMM yyyy")).format(d);
            fullVersionStatus = AppSettings.appContext.getString(R.string.three_months_subscription) + ". " +
               AppSettings.appContext.getString(R.string.expiration_date) + ": " + expirationDate;
         }
         else if(prefs.contains("one_year_full_version_activated")) {
            long expDate = prefs.getLong("one_year_full_version_activated_expiration_date", 0);
            Date d = new Date(expDate);
            String language = AppSettings.appContext.getString(R.string.app_language);
            String expirationDate;
            if("vi".equalsIgnoreCase(language))
               expirationDate = (new SimpleDateFormat("dd-MM-yyyy")).format(d);
            else
               expirationDate = (new SimpleDateFormat("dd MMM yyyy")).format(d);
            fullVersionStatus = AppSettings.appContext.getString(R.string.one_year_subscription) + ". " +
               AppSettings.appContext.getString(R.string.expiration_date) + ": " + expirationDate;
         }
         else
            fullVersionStatus = "";
         // A non-empty status is put after a newline; with no purchase the text is set empty.
         if(fullVersionStatus != null && fullVersionStatus.length() > 0)
            fullVersionStatus = "\n" + fullVersionStatus;
         fullVersionStatusText.setText(fullVersionStatus);
      }

      if(AppSettings.userDisplayName2 == null) {
         signInButton.setVisibility(View.VISIBLE);
         userInfoContainer.setVisibility(View.GONE);
      }
      else {
         signInButton.setVisibility(View.GONE);
         userInfoContainer.setVisibility(View.VISIBLE);
         signedInUserNameText.setText(AppSettings.userDisplayName2);
         // Sends the auth request from here only when offline use is not allowed and signInPending
         // is false.
         if(!ScoreHelper.isOfflineAllowed() && !signInPending) {
            signInPending = false;
            startAuthRequest();
         }
      }
      if(AppSettings.needToShowDemoVideos) {
         btnDemoVideosPressed(null);
         AppSettings.needToShowDemoVideos = false;
      }

      scheduleRefresh();
   }

   /**
    * Posts ActivationTask code 7 to the main-thread handler, so it runs after onResume returns.
    */
   public void scheduleRefresh() {
      final ActivationTask task = new ActivationTask(this, 7);
      handler.post(task);
   }

   /**
    * Works on AppSettings.userEmail2. Before the @, characters at positions 0, 3, 6 and so on move
    * 4 places forward in ScoreHelper.emptyChars, and positions 1, 4, 7 move 2 places, wrapping
    * past index 25. Positions 2, 5, 8, and characters not among its first 26 entries, stay as they
    * are. Example: a character found at index 24 in position 0 becomes the entry at (24 + 4) % 26
    * = 2. The result goes out through ServerRequestTask mode 2 on a new thread.
    */
   public void startAuthRequest()
   {   // Shifts letters of the address's local part before sending it
      String email = AppSettings.userEmail2;
      StringBuilder emailOut = new StringBuilder("");
      // Everything after the first @ is copied unchanged; the loop covers only the characters
      // before it.
      int ind = email.indexOf("@");
      String userName = email.substring(0, ind);
      for(int i = 0; i < ind; i++) {
         char ch = userName.charAt(i);
         char[] alphabet = ScoreHelper.emptyChars;
         if(i % 3 == 0) {
            int ind1 = -1;
            for(int j = 0; j < 26; j++) {
               if(alphabet[j] == ch) {
                  ind1 = j;
                  break;
               }
            }
            if(ind1 != -1) {
               ind1 += 4;
               ch = alphabet[ind1 % 26];
            }
         }
         else if(i % 3 == 1) {
            int ind1 = -1;
            for(int j = 0; j < 26; j++) {
               if(alphabet[j] == ch) {
                  ind1 = j;
                  break;
               }
            }
            if(ind1 != -1) {
               ind1 += 2;
               ch = alphabet[ind1 % 26];
            }
         }
         emailOut.append(ch);
      }
      emailOut.append("@");
      emailOut.append(email.substring(ind + 1));
      email = emailOut.toString();

      Thread t = new Thread(new ServerRequestTask(this, email, 2));
      t.start();
   }

   /**
    * Handles request code 10 only. On success it stores the account's user id in preferences,
    * saves the display name and email, then either sends the auth request (setting signInPending
    * so onResume does not repeat it) or, when offline use is allowed, runs ActivationTask code 3
    * on a new thread. A StatusException from getResult is printed with its status code, and
    * nothing is stored.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if(requestCode == SIGN_IN_REQUEST) {
         Task task = GoogleSignInHelper.getSignedInAccountFromIntent(data);

         try {
            GoogleSignInAccount acct = (GoogleSignInAccount)task.getResult();
            // User signed in
            AppSettings.userId = acct.l;
            SharedPreferences prefs = AppSettings.appContext.getSharedPreferences("pianosight", 0);
            SharedPreferences.Editor e = prefs.edit();
            e.putString("userID", AppSettings.userId);
            // commit writes the preference file synchronously before continuing, unlike apply.
            e.commit();
            AppSettings.setUserDisplayName(acct.o);
            AppSettings.setUserEmail(acct.n);
            if(!ScoreHelper.isOfflineAllowed()) {
               signInPending = true;
               startAuthRequest();
            }
            else {
               Thread t = new Thread(new ActivationTask(this, 3));
               t.start();
            }
            System.out.println();
         }
         catch(StatusException e) {
            e.printStackTrace();
            System.out.println("signInResult:failed code=" + e.status.k
               + ". Msg: " + e.getLocalizedMessage());
         }
      }
   }
}
