/*
 * Holds an immutable message and code that a failed Report carries; newNetworkError is the only
 * way to create one, since the constructor is private.
 */
package solletia.hunky.core;

public class ProcessError {

    private final String mMessage;
    private final int mCode;

    private ProcessError(String message, int code) {
        mMessage = message;
        mCode = code;
    }

    public static ProcessError newNetworkError(String message, int code) {
        return new ProcessError(message, code);
    }

    public String getMessage() {
        return mMessage;
    }

    public int getCode() {
        return mCode;
    }
}
