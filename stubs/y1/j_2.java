// Stand-in for Play Billing's ProductDetailsResponseListener (AAR, not on Maven Central).
package y1;

import java.util.ArrayList;

public interface j_2 {

    void d(ArrayList productDetails);
}
