/*
 * Holds one shared TaskHelper and one TaskHandler built with argument 1, both created when the
 * class loads.
 */
package tasks;

import handlers.TaskHandler;
import helpers.TaskHelper;

public abstract class TaskConstants {
    public static final TaskHelper helper = new TaskHelper();
    public static final TaskHandler handler = new TaskHandler(1);
}
