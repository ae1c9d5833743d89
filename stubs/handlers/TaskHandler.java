// Stand-in for the gms Tasks library's main-thread executor (AAR, not on Maven Central).
package handlers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class TaskHandler implements Executor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TaskHandler(int kind) {
    }

    @Override
    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
