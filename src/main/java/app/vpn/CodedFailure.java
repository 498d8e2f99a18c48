/*
 * Checked exception carrying only an int code; getMessage() returns null.
 */
package app.vpn;

public final class CodedFailure extends Exception {

    public final int code;

    public CodedFailure(int code) {

        this.code = code;
    }
}
