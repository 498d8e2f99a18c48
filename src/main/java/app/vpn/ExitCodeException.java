/*
 * Checked exception holding an int code; getMessage() returns null.
 */
package app.vpn;

public final class ExitCodeException extends Exception {
    public final int code;
    public ExitCodeException(int code) { this.code = code; }
}
