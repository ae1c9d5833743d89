// Stand-in for Play Billing's BillingFlowParams.Builder (AAR, not on Maven Central): called members only.
package billing;

import java.util.List;

public class BillingParamsList {
    public List params;

    public void setParamsList(List params) {
        this.params = params;
    }

    public PurchaseFlowParams build() {
        return new PurchaseFlowParams(params);
    }
}
