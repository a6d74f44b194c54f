package org.cydebex.core.api;

/**
 * An error answer of the API: the HTTP code, the message for the user and its details.
 */
public class APIError {

    private final int code;
    private final String message;
    private final String detailMessage;

    public APIError(int code, String message, String detailMessage) {
        this.code = code;
        this.message = message;
        this.detailMessage = detailMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    @Override
    public String toString() {
        // Details are appended only when present, for example "404: Not found (no such item)" or
        // "404: Not found".
        return code + ": " + message + (detailMessage == null ? "" : " (" + detailMessage + ")");
    }
}
