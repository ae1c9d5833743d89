// Stand-in for Play Billing's BillingFlowParams (AAR, not on Maven Central): called members only.
package billing;

public class PurchaseFlowParams {

    public static BillingParamsList newBuilder() {
        return new BillingParamsList();
    }
}
