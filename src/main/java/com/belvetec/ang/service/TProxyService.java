/*
 * Loads the hev-socks5-tunnel native library at most once and exposes native calls to start it
 * with a config path and descriptor, stop it, and read stats.
 */
package com.belvetec.ang.service;

public class TProxyService {
    private static boolean loaded;

    /**
     * A link failure prints the trace and returns false without setting loaded, so a later call
     * tries again.
     */
    public static boolean loadLibrary() {
        synchronized (TProxyService.class) {
            if (!loaded) {
                try {
                    System.loadLibrary("hev-socks5-tunnel");
                    loaded = true;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
    }

    public static native void TProxyStartService(String configPath, int fd);

    public static native void TProxyStopService();

    public static native long[] TProxyGetStats();

}
