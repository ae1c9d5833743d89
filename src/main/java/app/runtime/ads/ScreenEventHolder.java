/*
 * Another final, memberless subclass of that shared parent class.
 */
package app.runtime.ads;

import com.google.android.gms.internal.measurement.g3_2;

public final class ScreenEventHolder extends g3_2 {
}
