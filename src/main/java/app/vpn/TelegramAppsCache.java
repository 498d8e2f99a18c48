/*
 * Immutable holder of an ordered, duplicate-free package set and a list of log entries; equality,
 * hashing and text are all based on the contents of both collections.
 */
package app.vpn;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class TelegramAppsCache {
    public final LinkedHashSet autoRoutePackages;
    public final ArrayList telegramLogEntries;

    /**
     * Stores the caller's collections as passed, not copies, so later changes to them show through
     * and alter hashCode; do not mutate one that is used as a map key.
     */
    public TelegramAppsCache(LinkedHashSet autoRoutePackages, ArrayList telegramLogEntries) {
        this.autoRoutePackages = autoRoutePackages;
        this.telegramLogEntries = telegramLogEntries;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof TelegramAppsCache) {
                TelegramAppsCache other = (TelegramAppsCache) o;
                if (autoRoutePackages.equals(other.autoRoutePackages) && telegramLogEntries.equals(other.telegramLogEntries)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int packagesHash = autoRoutePackages.hashCode() * 31;
        return telegramLogEntries.hashCode() + packagesHash;
    }

    @Override
    public final String toString() {
        return "TelegramAppsCache(autoRoutePackages=" + autoRoutePackages + ", telegramLogEntries=" + telegramLogEntries + ")";
    }
}
