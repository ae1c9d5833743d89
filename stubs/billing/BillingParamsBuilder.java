// Stand-in for Play Billing's ProductDetailsParams.Builder (AAR, not on Maven Central): called members only.
package billing;

public class BillingParamsBuilder {
    public ProductInfo productDetails;

    public void setProductDetails(ProductInfo productDetails) {
        this.productDetails = productDetails;
    }

    public void setOfferToken(String offerToken) {
    }

    public BillingParamsBuilder build() {
        if (productDetails == null)
            throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
        return this;
    }
}
