// Stand-in for Play Billing's BillingClientStateListener (AAR, not on Maven Central).
package billing;

public interface BillingStateListener {

    void onBillingSetupFinished(BillingResponse result);

    void onBillingServiceDisconnected();
}
