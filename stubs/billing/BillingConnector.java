// Stand-in for Play Billing's BillingClient (AAR, not on Maven Central): a store that owns and sells nothing, so every answer is unpaid.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingConnector {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_NOT_OWNED = 8;

    public final PurchaseUpdatedListener listener;
    // Answers come on the main thread, as the real client's do.
    public final Handler handler = new Handler(Looper.getMainLooper());

    public BillingConnector(Context context, PurchaseUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResponse(OK)));
    }

    public void endConnection() {
    }

    /**
     * No purchase is owned.
     */
    public void queryPurchases(ProductQuery query, y1.i_2 callback) {
        handler.post(() -> callback.c(new ArrayList()));
    }

    /**
     * No product is on sale.
     */
    public void queryProductDetails(x0.h_2 query, y1.j_2 callback) {
        handler.post(() -> callback.d(new ArrayList()));
    }

    /**
     * The purchase flow never completes: the purchases listener hears that billing is unavailable.
     */
    public BillingResponse launchBillingFlow(Activity activity, PurchaseFlowParams params) {
        BillingResponse result = new BillingResponse(BILLING_UNAVAILABLE);
        handler.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgeParams params, AcknowledgeListener callback) {
        handler.post(() -> callback.onAcknowledged(new BillingResponse(ITEM_NOT_OWNED)));
    }
}
