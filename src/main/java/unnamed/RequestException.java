/*
 * Carries an int code, message and cause, all handed to CodedException.
 */
package unnamed;

public class RequestException extends CodedException {

    public static final int ERROR_CODE = -8884;

    public RequestException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
