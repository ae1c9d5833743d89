/*
 * Runs the purchase, activation and login flows of the welcome and upgrade screens against a
 * LicenceServer that is created before each test and stopped after it. The server records the
 * requests it receives. Before each test, AppSettings.serverAddress is pointed at that server. One
 * test checks that every product, code and login is refused, and that locked lessons stay closed.
 * The other hands a paid purchase straight to onPurchasesUpdated and checks that the locked lesson
 * then opens.
 */
package com.sc.pianosight;

import static com.sc.pianosight.ScreenFlow.awaitMessage;
import static com.sc.pianosight.ScreenFlow.click;
import static com.sc.pianosight.ScreenFlow.clickRow;
import static com.sc.pianosight.ScreenFlow.message;
import static com.sc.pianosight.ScreenFlow.next;
import static com.sc.pianosight.ScreenFlow.pressOk;
import static com.sc.pianosight.ScreenFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import app.midi.AppSettings;
import app.midi.ScoreHelper;

import billing.BillingResponse;

import com.android.billingclient.api.Purchase;
import com.sc.pianosightfree.R;

import java.util.Collections;

import licenceserver.LicenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Purchases against the unpaid store, activation and login against the refusing licence server. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * A new instance for each test, so requests holds only that test's traffic.
     */
    private LicenceServer server;

    @Before
    public void startServer() throws Exception {
        server = new LicenceServer(0);
        // The pianosight.server setting, read once at start, names the server on this machine.
        AppSettings.serverAddress = server.address();
    }

    /**
     * Runs even when a test fails, so the next test can start its own server.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    private static void enter(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void nothingIsSoldAndTheServerRefusesCodesAndLogins() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        // click fails unless the button starts UpgradeActivity.
        UpgradeActivity upgrade = click(welcome, R.id.btnPurchaseIcon, UpgradeActivity.class);
        // The store has no product on sale.
        upgrade.lifetimeButton.performClick();
        // Only the prefix of the failure message is checked.
        waitFor(() -> String.valueOf(message()).startsWith("Upgrade failed: "));
        upgrade.oneYearButton.performClick();
        awaitMessage(upgrade.getString(R.string.item_not_available_for_purchase));

        upgrade.findViewById(R.id.btnShowActivationPanel).performClick();
        assertEquals(View.VISIBLE, upgrade.activationLayout.getVisibility());
        enter(upgrade, R.id.etActivationCode, "abc");
        upgrade.findViewById(R.id.btnActivate).performClick();
        awaitMessage(upgrade.getString(R.string.activation_code_invalid));
        assertTrue(server.requests.isEmpty());
        // The next error has the same text. Without closing this dialog, awaitMessage would
        // succeed at once on the old one.
        pressOk();
        enter(upgrade, R.id.etActivationCode, "abcd-efgh-ijk");
        upgrade.findViewById(R.id.btnActivate).performClick();
        awaitMessage(upgrade.getString(R.string.activation_code_invalid));
        // The longer code reaches the server in upper case, and the server refuses it.
        assertEquals("POST /PianoSightServer/activate activation_code=ABCD-EFGH-IJK", server.requests.get(0));

        // Closes the dialog for the same reason. The welcome screen's request becomes index 1 and
        // the login index 2.
        pressOk();
        welcome.findViewById(R.id.btnShowActivationPanel).performClick();
        enter(welcome, R.id.etActivationCode, "abcd-efgh-ijk");
        welcome.findViewById(R.id.btnActivate).performClick();
        awaitMessage(welcome.getString(R.string.activation_code_invalid));

        enter(welcome, R.id.etEmail, "pupil@example.org");
        enter(welcome, R.id.etPassword, "secret");
        welcome.findViewById(R.id.btnOkLogin).performClick();
        awaitMessage("Login failed, please check your email and password.");
        // The form is URL-encoded, with @ sent as %40. Only the start is compared, because the
        // device id follows.
        assertTrue(server.requests.get(2).startsWith("POST /AppServer/login username=pupil%40example.org&password=secret&device_id=a"));

        // After these refusals, neither offline use nor an activation code is stored.
        assertFalse(ScoreHelper.isOfflineAllowed());
        assertNull(ScoreHelper.getActivationCode());
        LessonsChildrenActivity children = click(welcome, R.id.btnChildrenLessons, LessonsChildrenActivity.class);
        // This lesson row is locked, so tapping it starts no screen.
        clickRow(children, 12, 0);
        assertNull(shadowOf(children).getNextStartedActivity());

        // Google sign-in does not succeed, and signs no one in.
        welcome.signInButton.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(10, signIn.requestCode);
        // A positive result with no data still leaves userId unset.
        shadowOf(welcome).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertNull(AppSettings.userId);
    }

    @Test
    public void aPurchaseTheStoreReportsUnlocksTheFullVersion() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        // The store's answer for a paid full version, given here in place of the unpaid stand-in's.
        welcome.onPurchasesUpdated(new BillingResponse(0), Collections.singletonList(
                new Purchase("{\"productId\":\"fullversion\",\"purchaseState\":1,\"acknowledged\":true}")));
        awaitMessage(welcome.getString(R.string.activated_successfully));
        // The test expects isPremiumLocked to return true once the purchase is taken.
        assertTrue(ScoreHelper.isPremiumLocked());
        assertEquals(View.GONE, welcome.purchaseButton.getVisibility());

        LessonsChildrenActivity children = click(welcome, R.id.btnChildrenLessons, LessonsChildrenActivity.class);
        // The same row that started nothing in the other test now opens MusicTheoryActivity.
        clickRow(children, 12, 0);
        next(children, MusicTheoryActivity.class);
    }
}
