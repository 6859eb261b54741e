// Replaces the maker's common library (com.pf.common.debug.NotAnError): a throwable logged only for its stack trace.
package com.pf.common.debug;

public class NotAnError extends Throwable {

    public NotAnError() {
        super("Not an error: stack trace only");
    }

    public NotAnError(String message) {
        super(message);
    }
}
