// Stand-in for Play Billing's PurchasesResponseListener (AAR, not on Maven Central).
package y1;

import java.util.List;

public interface i_2 {

    void c(List purchases);
}
