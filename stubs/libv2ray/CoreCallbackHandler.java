// Stand-in for the Xray core's mobile binding (libv2ray): how the core reports its status to the app.
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long code, String message);
}
