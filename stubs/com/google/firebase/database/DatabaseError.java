package com.google.firebase.database;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the unserved firebase-database library: an error with its code and message.
 */
public class DatabaseError {
    public static final int USER_CODE_EXCEPTION = -11;
    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Code USER_CODE_EXCEPTION; the message is that code's text followed by the stack trace.
     */
    public static DatabaseError fromException(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        String reason = "User code called from the Firebase Database runloop threw an exception:\n" + stringWriter;
        return new DatabaseError(USER_CODE_EXCEPTION, reason);
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + this.message;
    }
}
