// Stand-in for Play Billing's ProductDetails (AAR, not on Maven Central): the members the listeners read.
package billing;

import java.util.List;

public class ProductInfo {
    // Product id.
    public String c;
    // Subscription offers (y1.g).
    public List h;
    public Price oneTimePrice;

    /**
     * The one-time purchase offer.
     */
    public Price a() {
        return oneTimePrice;
    }

    public static class Price {
        // Formatted price.
        public String a;
    }
}
