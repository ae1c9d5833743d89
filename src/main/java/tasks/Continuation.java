/*
 * Callback that receives a finished Task and returns a value derived from it.
 */
package tasks;

public interface Continuation {

    Object then(Task task);
}
