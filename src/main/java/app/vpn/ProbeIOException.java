/*
 * IOException whose reason is both its message and a separate field, with the cause kept.
 */
package app.vpn;

import androidx.annotation.NonNull;

import java.io.IOException;

public final class ProbeIOException extends IOException {

    public final @NonNull String reason;
    public ProbeIOException(@NonNull String reason, Exception cause) { super(reason, cause); this.reason = reason; }

}
