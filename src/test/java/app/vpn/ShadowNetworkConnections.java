// Robolectric shadow standing in for the host's part of android.net.Network that Robolectric lacks:
// openConnection and getAllByName reach the JDK's InetAddress.getAllByNameOnNet, which the JVM has
// not (NoSuchMethodError). Here they open and resolve on the machine's own network; binding stays
// Robolectric's.
package app.vpn;

import android.net.Network;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkConnections extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
