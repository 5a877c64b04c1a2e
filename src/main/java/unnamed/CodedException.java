package unnamed;

/**
 * Exception that carries a numeric error code.
 */
public class CodedException extends Exception {

    public final int code;

    public CodedException(int code, String message){
        super(message);
        this.code = code;
    }

    /**
     * Returns the numeric error code associated with this exception.
     *
     * @return the error code
     */
    @SuppressWarnings("unused")
    public int getCode() {
        return code;
    }

    public CodedException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

}
