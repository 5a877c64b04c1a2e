package unnamed;

/**
 * Exception that carries a numeric error code.
 */
public class CodedException extends Exception {

    public final int code;

    public CodedException(int _code, String _message){
        super(_message);
        this.code = _code;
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

    public CodedException(int _code, String _message, Throwable _cause) {
        super(_message, _cause);
        this.code = _code;
    }

}
