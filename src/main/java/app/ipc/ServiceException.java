/*
 * Checked exception carrying a message and, optionally, the cause behind it.
 */
package app.ipc;

public final class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
