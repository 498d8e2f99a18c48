/*
 * IOException subtype with a plain message, so existing IOException handlers also catch it.
 */
package app.vpn;

import java.io.IOException;

public final class ProxyIoException extends IOException {
    public ProxyIoException(String message) {
        super(message);
    }
}
