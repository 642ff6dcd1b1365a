// Stand-in for the LINE SDK's LineApiError: only the members this SDK calls.
package com.linecorp.linesdk;

public class LineApiError {

    public static final LineApiError NONE = new LineApiError("no error");

    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + message + "'}";
    }
}
