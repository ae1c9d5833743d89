// Stand-in for Play Billing's PurchasesUpdatedListener (AAR, not on Maven Central).
package billing;

import java.util.List;

public interface PurchaseUpdatedListener {

    void onPurchasesUpdated(BillingResponse result, List purchases);
}
