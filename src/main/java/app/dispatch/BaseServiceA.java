/*
 * Abstract Android service base class that exposes a constant DEFAULT_VALUE of zero.
 */
package app.dispatch;

import android.app.Service;

public abstract class BaseServiceA extends Service {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }
}
