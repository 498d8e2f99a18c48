/*
 * Checked exception whose text lives in its own message field; getMessage() returns null.
 */
package app.vpn;

import androidx.annotation.NonNull;

public final class ConfigException extends Exception {

    public final @NonNull String message;

    public ConfigException(@NonNull String message) { this.message = message; }

}
