// Stand-in for Play Billing's QueryPurchasesParams (AAR, not on Maven Central): called members only.
package billing;

public class ProductQuery {
    public final String productType;

    public ProductQuery(PurchaseQueryBuilder builder, byte unused) {
        this.productType = builder.productType;
    }
}
