/*
 * Immutable holder for one app instance, stored as a background listener entry.
 */
package app.runtime.core;

public final class FirebaseAppRef {
    public final AppInstance app;

    public FirebaseAppRef(AppInstance app) {
        this.app = app;
    }
}
