package unnamed;

@SuppressWarnings("unused")
public class GuardException extends CodedException {

    public static final int ERROR_CODE_NEG7778 = -7778;
    public static final int ERROR_CODE_NEG7773 = -7773;
    public static final int ERROR_CODE_NEG7779 = -7779;
    public static final int ERROR_CODE_NEG7780 = -7780;
    public static final int ERROR_CODE_NEG7772 = -7772;
    public static final int ERROR_CODE_NEG7774 = -7774;

    public GuardException(int _code, String _message){
        super(_code, _message);
    }

    public GuardException(int _code, String _message, Throwable _cause){
        super(_code, _message, _cause);
    }

}
