// Stand-in for the gms Tasks library's immediate executor (AAR, not on Maven Central).
package helpers;

import java.util.concurrent.Executor;

public class TaskHelper implements Executor {

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
