// Stand-in for Play Billing's QueryProductDetailsParams.Builder (AAR, not on Maven Central): called members only.
package x0;

import java.util.List;

public class h_2 {

    /** Sets the products asked for (billing.s2_2). */
    public void e(List products) {
    }
}
