// Stand-in for Play Billing's BillingFlowParams (AAR, not on Maven Central): called members only.
package billing;

import java.util.List;

public class PurchaseFlowParams {
    public final List params;

    public PurchaseFlowParams(List params) {
        this.params = params;
    }

    public static BillingParamsList newBuilder() {
        return new BillingParamsList();
    }
}
