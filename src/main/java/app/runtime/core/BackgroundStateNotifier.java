/*
 * Handles a process-wide background state change by walking a snapshot of every registered app
 * instance while holding the shared instances lock. For each instance whose own background flag is
 * set, it logs once and visits that instance's background listeners. On a move to the foreground,
 * each listener's referenced app has onForeground called on its foreground controller. A move to
 * the background makes no listener calls.
 */
package app.runtime.core;

import android.util.Log;

import app.lifecycle.ForegroundController;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import v4.BackgroundStateListener;

public final class BackgroundStateNotifier implements BackgroundStateListener {
    public static final AtomicReference listenerRef = new AtomicReference<>();

    @Override
    public final void onBackgroundStateChanged(boolean inBackground) {
        synchronized (AppInstance.instancesLock) {
            ArrayList apps = new ArrayList<>(AppInstance.instances.values());
            int size = apps.size();
            int index = 0;
            while (index < size) {
                Object entry = apps.get(index);
                index++;
                AppInstance app = (AppInstance) entry;
                if (app.backgroundState.get()) {
                    Log.d("FirebaseApp", "Notifying background state change listeners.");
                    for (FirebaseAppRef ref : (CopyOnWriteArrayList<FirebaseAppRef>) app.backgroundListeners) {
                        AppInstance listenerApp = ref.app;
                        if (!inBackground) {
                            ((ForegroundController) listenerApp.foregroundController.get()).onForeground();
                        }
                    }
                }
            }
        }
    }
}
