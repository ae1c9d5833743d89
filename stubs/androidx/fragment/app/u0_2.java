// Stand-in for R8's helper for one-based int-coded enums (in androidx.fragment's package): called members only.
package androidx.fragment.app;

public final class u0_2 {
    private u0_2() {
    }

    /**
     * The zero-based ordinal of a one-based enum code: 1 gives 0.
     */
    public static int f(int code) {
        return code - 1;
    }
}
