/*
 * Exposes three fixed colour constants, built with Android's Color helpers, for shared use.
 */
package app.midi;

import android.graphics.Color;

public abstract class UiColors {
    static {
        Color.rgb(0, 0, 0);
    }

    public static final int blue = Color.rgb(30, 144, 255);
    public static final int red = Color.RED;
    public static final int lightGray = Color.rgb(220, 220, 220);
}
