// Stand-in for Play Billing's QueryPurchasesParams.Builder (AAR, not on Maven Central): called members only.
package billing;

public class PurchaseQueryBuilder {
    public String productType;
}
