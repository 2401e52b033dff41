/*
 * Abstract checked exception that pairs an int code, such as an ErrorCode constant, with the usual
 * message and cause; each constructor mirrors an Exception constructor and sets the code once.
 */
package com.garnevo.skewer.exception;

public abstract class XflagException extends Exception {

    private final int code;

    public XflagException(int code) {
        this.code = code;
    }

    public XflagException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public XflagException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public XflagException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
