// Stand-in for Play Billing's AcknowledgePurchaseParams (AAR, not on Maven Central): called members only.
package billing;

public class AcknowledgeParams {
    public String purchaseToken;
}
