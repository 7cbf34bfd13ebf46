package errors;

import java.io.IOException;

/**
 * The server refused the client's session with the taxi provider: the account is blocked, no longer
 * known or no longer authorized (codes 120, 121 and 124 of the sign-in answers). The app treats it
 * like a lost connection and asks the user to sign in again.
 */
public class ProviderError extends IOException {

    public static final int CODE_BLOCKED = 120;
    public static final int CODE_NOT_FOUND = 121;
    public static final int CODE_UNAUTHORIZED = 124;

    public ProviderError() {
        super("provider error");
    }

    public static boolean isProviderErrorCode(int code) {
        return code == CODE_BLOCKED || code == CODE_NOT_FOUND || code == CODE_UNAUTHORIZED;
    }

    /** The same check for a code that may be missing. */
    public static boolean isErrorCode(Integer code) {
        return code != null && isProviderErrorCode(code);
    }
}
