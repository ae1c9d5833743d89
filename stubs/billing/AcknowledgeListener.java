// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (AAR, not on Maven Central).
package billing;

public interface AcknowledgeListener {

    void onAcknowledged(BillingResponse result);
}
