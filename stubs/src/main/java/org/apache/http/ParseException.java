// Replaces Apache HttpCore's ParseException (org.apache.http): a protocol element could not be parsed.
package org.apache.http;

public class ParseException extends RuntimeException {
    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }
}
