/*
 * Exposes one shared instance whose a() returns the app-link info SharedPreferences, opened in
 * private mode (0) on w_2.a().
 */
package app.events.internal;

import b2.w_2;
import r8.a_2;
import s8.e_2;

/**
 * Supplies the SharedPreferences that hold app-link info.
 */
public final class AppLinkInfoProvider extends e_2 implements a_2 {
    public static final AppLinkInfoProvider INSTANCE = new AppLinkInfoProvider();

    @Override
    public final Object a() {
        return w_2.a().getSharedPreferences("com.facebook.sdk.APPLINK_INFO", 0);
    }
}
