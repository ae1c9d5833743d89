// Stand-in for Play Billing's QueryProductDetailsParams.Product.Builder (AAR, not on Maven Central): called members only.
package billing;

public class s2_2 {
    // Product id.
    public String k;
    // Product type, "inapp" or "subs".
    public String l;

    public s2_2 a() {
        return this;
    }
}
