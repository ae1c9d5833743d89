/*
 * Runs on demand to put a WorkManager SystemForegroundService into the foreground with a stored
 * notification id, notification and foreground service type. The only constructor fixes kind to 1,
 * and run's switch has just a default branch, so every instance takes that one path.
 */
package app.ui2;

import android.app.Notification;
import android.app.Service;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.work.impl.foreground.SystemForegroundService;

import com.sc.pianosight.SongDetailActivity;

public final class MainThreadTaskLibrary implements Runnable {
    // Library code (WorkManager's foreground service start) that the decompiler merged into MainThreadTask; not the app's, kept out of the build.
    public final int kind;
    public final int flags;
    public final Object payload;
    public final ContextWrapper target;
    public final int x;

    /**
     * i becomes the notification id and i2 the service type flags, both passed unchanged to
     * startForeground.
     */
    public MainThreadTaskLibrary(SystemForegroundService target, int i, Notification notification, int i2) {
        this.kind = 1;
        this.target = target;
        this.x = i;
        this.payload = notification;
        this.flags = i2;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                Service service = (SystemForegroundService) this.target;
                // The three-argument startForeground needs API 29 or later.
                service.startForeground(x, (Notification) this.payload, this.flags);
                return;
        }
    }
}
