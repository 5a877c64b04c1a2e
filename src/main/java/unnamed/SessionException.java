/*
 * Checked exception that keeps its message and optional cause in its own fields; getCause is
 * narrowed to return Exception and gives null when no cause was supplied.
 */
package unnamed;

public class SessionException extends Exception {
    public final String message;
    public final Exception cause;

    public SessionException(String message) {
        super(message);
        this.message = message;
        this.cause = null;
    }

    @Override
    public Exception getCause() {
        return cause;
    }

    public String getErrorMessage() {
        return message;
    }

    public SessionException(String message, Exception cause) {
        super(message, cause);
        this.message = message;
        this.cause = cause;
    }
}
