package app.vpn;

import androidx.annotation.NonNull;

import java.io.IOException;

/** Thrown when the whitelist warm-up is skipped; carries the reason. */
public final class WhitelistWarmSkippedException extends IOException {
    public final @NonNull java.lang.String reason;

    public WhitelistWarmSkippedException(@NonNull String reason) {
        // The message gets a fixed prefix while reason keeps the raw text. For example, "x"
        // becomes "Whitelist warm skipped: x".
        super("Whitelist warm skipped: ".concat(reason));
        this.reason = reason;
    }
}
