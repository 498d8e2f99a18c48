/*
 * Checked exception that carries only an int code and no message.
 */
package app.vpn;

public final class ErrorCodeException extends Exception {

    public final int code;
    public ErrorCodeException(int code) { this.code = code; }
}
