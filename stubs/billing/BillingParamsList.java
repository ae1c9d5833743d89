// Stand-in for Play Billing's BillingFlowParams.Builder (AAR, not on Maven Central): called members only.
package billing;

import java.util.List;

public class BillingParamsList {

    public void setParamsList(List params) {
    }

    public PurchaseFlowParams build() {
        return new PurchaseFlowParams();
    }
}
