/*
 * IOException carrying an HTTP status; a message "fetch" with code 404 reads "fetch HTTP 404".
 */
package app.vpn;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int httpCode;

    public HttpStatusException(int httpCode, String message) {
        super(message + " HTTP " + httpCode);
        this.httpCode = httpCode;
    }
}
