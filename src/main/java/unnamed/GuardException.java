/*
 * Subclass of CodedException that names a set of integer error codes and forwards both
 * constructors, with and without a cause, straight to the parent.
 */
package unnamed;

@SuppressWarnings("unused")
public class GuardException extends CodedException {

    public static final int ERROR_CODE_NEG7778 = -7778;
    public static final int ERROR_CODE_NEG7773 = -7773;
    public static final int ERROR_KEY_INVALIDATED = -7779;
    public static final int ERROR_CODE_NEG7780 = -7780;
    public static final int ERROR_CODE_NEG7772 = -7772;
    public static final int ERROR_CODE_NEG7774 = -7774;

    public GuardException(int code, String message){
        super(code, message);
    }

    public GuardException(int code, String message, Throwable cause){
        super(code, message, cause);
    }

}
