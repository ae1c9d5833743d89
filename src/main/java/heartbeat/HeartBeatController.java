/*
 * Records and reads heartbeat data away from the caller's thread. Both public methods first check
 * that the context is available, then submit a HeartBeatStorageTask to this controller's executor.
 * Kind 1 stores an entry for the current user agent, and kind 0 drains the stored entries into an
 * encoded string. The task locks this controller while it touches storage, so reads and writes do
 * not interleave.
 */
package heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import inject.Provider;
import platform.ContextState;
import app.runtime.core.ProviderFactory;
import tasks.Task;
import taskutil.TaskUtils;

public final class HeartBeatController implements HeartBeatService, HeartBeatCallback {

    public static final HeartBeatThreadFactory threadFactory = new HeartBeatThreadFactory();
    public final ProviderFactory storage;
    public final Set userAgents;
    public final ThreadPoolExecutor executor;
    public final Provider userAgentProvider;
    public final Context context;

    public HeartBeatController(Context context, String appId, Set userAgents, Provider userAgentProvider) {
        ProviderFactory storage = new ProviderFactory(context, appId);
        // Core size 0 with at most one thread: queued tasks run one at a time in submission order,
        // and the idle thread ends after 30 seconds.
        int corePoolSize = 0;
        int maxPoolSize = 1;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue(),
                threadFactory);
        this.storage = storage;
        this.userAgents = userAgents;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }

    public final Task getHeartBeatInfo() {
        if (!ContextState.isAvailable(this.context)) {
            // When the context is not available, the caller gets an empty string at once and
            // storage is never read.
            return TaskUtils.forResult("");
        }
        return TaskUtils.call(
                this.executor,
                new HeartBeatStorageTask(
                        this,
                        0));
    }

    public final void storeHeartBeatInfo() {
        // Nothing is stored when no user agents are registered. The returned task is discarded on
        // every path.
        if (this.userAgents.size() <= 0) {
            TaskUtils.forResult(null);
        } else if (!ContextState.isAvailable(this.context)) {
            TaskUtils.forResult(null);
        } else {
            TaskUtils.call(
                    this.executor,
                    new HeartBeatStorageTask(
                            this,
                            1));
        }
    }
}
