// Robolectric shadow standing in for the host's part of VpnService.Builder, which Robolectric lacks
// (its addAddress/addRoute/addDnsServer(String, ...) throw NoSuchMethodError and establish() gives
// null): parses and records what the service asks for and hands out a working file descriptor.
package com.zalrotec.freeze.remote;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final Map<VpnService, ShadowVpnServiceBuilder> established =
            Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private VpnService.Builder realBuilder;

    /** As "address/prefix", in call order. */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public String session;
    public int mtu;
    /** The descriptor establish() handed to the service (a file in its cache dir). */
    public ParcelFileDescriptor tun;

    /** The builder whose establish() last gave [service] a descriptor, or null. */
    public static ShadowVpnServiceBuilder established(VpnService service) {
        return established.get(service);
    }

    private VpnService service() {
        return ReflectionHelpers.getField(realBuilder, "this$0");
    }

    /** The host's numeric parse: IPv4 dotted quad or IPv6 literal, no name lookup. */
    private static InetAddress parseNumeric(String address) {
        try {
            if (address.contains(":")) return InetAddress.getByName(address);
            String[] parts = address.split("\\.", -1);
            if (parts.length != 4) throw new IllegalArgumentException("Bad address: " + address);
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                int octet = Integer.parseInt(parts[i]);
                if (octet < 0 || octet > 255) throw new IllegalArgumentException("Bad address: " + address);
                bytes[i] = (byte) octet;
            }
            return InetAddress.getByAddress(bytes);
        } catch (NumberFormatException | UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        realBuilder.addAddress(parseNumeric(address), prefixLength);
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        realBuilder.addRoute(parseNumeric(address), prefixLength);
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        realBuilder.addDnsServer(parseNumeric(address));
        dnsServers.add(address);
        return realBuilder;
    }

    /** Throws NameNotFoundException for a package that is not installed, as the host does. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws android.content.pm.PackageManager.NameNotFoundException {
        service().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return realBuilder;
    }

    /** Null while the app holds no VPN consent (VpnService.prepare gives an intent), as on the host. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = service();
        if (VpnService.prepare(service) != null) return null;
        tun = ParcelFileDescriptor.open(new File(service.getCacheDir(), "tun"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE);
        established.put(service, this);
        return tun;
    }
}
