// Stand-in for Play Billing's QueryPurchasesParams (AAR, not on Maven Central): called members only.
package billing;

public class ProductQuery {

    public ProductQuery(PurchaseQueryBuilder builder, byte unused) {
    }
}
