// Stand-in for the Xray core's mobile binding (libv2ray): the core is an engine, not rebuilt here.
// Its CoreController relays SOCKS5 CONNECT directly on the config's SOCKS inbounds.
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {}

    /** The core's version line, the app's first call into the core after loading gojni. */
    public static String checkVersionX() {
        return "Lib v2ray stand-in, core: direct SOCKS5 relay";
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
