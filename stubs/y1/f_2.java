// Stand-in for Play Billing's ProductDetails.PricingPhase (AAR, not on Maven Central): the member read.
package y1;

public class f_2 {
    // Formatted price.
    public String a;
}
