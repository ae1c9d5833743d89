// Stand-in for Play Billing's ProductDetails.SubscriptionOfferDetails (AAR, not on Maven Central): the members read.
package y1;

import java.util.List;

public class g {
    // Offer token.
    public String a;
    public Phases b;

    public static class Phases {
        // Pricing phases (y1.f_2).
        public List a;
    }
}
