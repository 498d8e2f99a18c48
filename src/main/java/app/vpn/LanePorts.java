/*
 * Immutable group of six port numbers, a proxy port, a direct port, two DNS ports and two warp
 * ports, compared, hashed and printed on all six.
 */
package app.vpn;

public final class LanePorts {
    public final int proxy;
    public final int direct;
    public final int dnsDirect;
    public final int dnsVps;
    public final int warp;
    public final int warpDns;

    public LanePorts(int proxy, int direct, int dnsDirect, int dnsVps, int warp, int warpDns) {
        this.proxy = proxy;
        this.direct = direct;
        this.dnsDirect = dnsDirect;
        this.dnsVps = dnsVps;
        this.warp = warp;
        this.warpDns = warpDns;
    }

    /**
     * Fields are checked in declaration order, and the first mismatch returns false; all six must
     * match for equality.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LanePorts)) {
            return false;
        }
        LanePorts other = (LanePorts) o;
        if (proxy != other.proxy) {
            return false;
        }
        if (direct != other.direct) {
            return false;
        }
        if (dnsDirect != other.dnsDirect) {
            return false;
        }
        if (dnsVps != other.dnsVps) {
            return false;
        }
        if (warp != other.warp) {
            return false;
        }
        return warpDns == other.warpDns;
    }

    /**
     * Starts from proxy's hash times 31, then feeds direct, dnsDirect, dnsVps and warp through the
     * same helper with multiplier 31, and ends by adding warpDns. This follows the same field
     * order that equals checks.
     */
    @Override
    public final int hashCode() {
        int proxyHash = Integer.hashCode(proxy) * 31;
        int directHash = androidx.activity.n_2.b(direct, proxyHash, 31);
        int dnsDirectHash = androidx.activity.n_2.b(dnsDirect, directHash, 31);
        int dnsVpsHash = androidx.activity.n_2.b(dnsVps, dnsDirectHash, 31);
        int warpHash = androidx.activity.n_2.b(warp, dnsVpsHash, 31);
        return Integer.hashCode(warpDns) + warpHash;
    }

    @Override
    public final String toString() {
        return androidx.activity.n_2.q("LanePorts(proxy=", proxy, ", direct=", direct, ", dnsDirect=").append(dnsDirect)
                .append(", dnsVps=").append(dnsVps).append(", warp=").append(warp).append(", warpDns=").append(warpDns).append(")")
                .toString();
    }
}
