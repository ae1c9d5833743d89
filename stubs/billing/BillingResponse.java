// Stand-in for Play Billing's BillingResult (AAR, not on Maven Central): called members only.
package billing;

public class BillingResponse {
    public final int responseCode;

    public BillingResponse(int responseCode) {
        this.responseCode = responseCode;
    }
}
