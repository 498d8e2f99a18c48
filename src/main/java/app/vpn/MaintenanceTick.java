/*
 * Runs one of four self-rescheduling maintenance jobs for the VPN service, picked by the task
 * number given at construction. Each job first checks the service's static tunnelRunning flag.
 * While the flag is true, the job does its work and reposts itself on the service's main handler;
 * once it is false, the chain ends without a repost. Task 0 hands a recovery task to the worker
 * every 15 s. Task 1 starts a DNS health check and a route probe every 30 s. Task 2 rebases usage
 * stats and rechecks DNS every minute. Any other number schedules prefetch at an interval that
 * depends on the network.
 */
package app.vpn;

import com.zalrotec.freeze.remote.AntiblockVpnService;
import com.zalrotec.freeze.remote.NetworkState;
import com.zalrotec.freeze.remote.VpnUsageStats;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class MaintenanceTick implements Runnable {
    public final AntiblockVpnService service;

    public MaintenanceTick(AntiblockVpnService antiblockVpnService, int i) {
        // task picks the job in run(). Every value other than 0, 1 and 2 selects the prefetch job.
        this.task = i;
        this.service = antiblockVpnService;
    }

    private final int task;

    @Override
    public final void run() {
        int i = this.task;
        long minIntervalMs = 60000L;
        switch (i) {
            case 0:
                AtomicReference latch = AntiblockVpnService.pendingStartLatch;
                if (AntiblockVpnService.tunnelRunning) {
                    // A shut-down executor rejects new tasks, so in that case the recovery task is
                    // skipped, but the 15 s repost below still happens.
                    if (!this.service.worker.isShutdown()) {
                        AntiblockVpnService antiblockVpnService = this.service;
                        antiblockVpnService.worker.execute(new RecoveryTask(antiblockVpnService, 2));
                    }
                    this.service.mainHandler.postDelayed(this, 15000L);
                    break;
                } else {
                    break;
                }
            case 1:
                AtomicReference latch2 = AntiblockVpnService.pendingStartLatch;
                if (AntiblockVpnService.tunnelRunning) {
                    try {
                        LinkedHashMap servers = SmartDns.plainDnsServers;
                        // Each step has its own try block, so a failing DNS check still lets the
                        // route probe run and the repost happen. Only the exception's class name
                        // is logged.
                        SmartDns.startHealthCheck(this.service);
                    } catch (Exception e) {
                        this.service.log("smartdns auto tick: " + e.getClass().getSimpleName());
                    }
                    try {
                        AtomicBoolean probeRunning = ApkRouteProbe.probeRunning;
                        ApkRouteProbe.startRouteProbe(this.service);
                    } catch (Exception e2) {
                        this.service.log("apk-route probe tick: " + e2.getClass().getSimpleName());
                    }
                    this.service.mainHandler.postDelayed(this, 30000L);
                    break;
                } else {
                    break;
                }
            case 2:
                AtomicReference latch3 = AntiblockVpnService.pendingStartLatch;
                if (AntiblockVpnService.tunnelRunning) {
                    try {
                        Object lock = VpnUsageStats.lock;
                        // Unlike task 1, failures here are dropped without logging, so the
                        // one-minute cycle keeps going regardless.
                        VpnUsageStats.rebaseSession(this.service);
                    } catch (Exception ignored) {
                    }
                    try {
                        LinkedHashMap servers2 = SmartDns.plainDnsServers;
                        SmartDns.startHealthCheck(this.service);
                    } catch (Exception ignored) {
                    }
                    this.service.mainHandler.postDelayed(this, 60000L);
                    break;
                } else {
                    break;
                }
            default:
                AtomicReference latch4 = AntiblockVpnService.pendingStartLatch;
                if (AntiblockVpnService.tunnelRunning) {
                    try {
                        this.service.schedulePrefetch();
                    } catch (Exception ignored) {
                    }
                    // The 15-minute default holds on Wi-Fi or Ethernet when no CIDR refresh is
                    // due. It also holds when reading the network state throws.
                    long intervalMs = 900000L;
                    try {
                        NetworkState.Snapshot info = AntiblockUtils.getNetworkState(this.service);
                        boolean onWifi = false;
                        // A connected alternate Wi-Fi counts as Wi-Fi even when the main transport
                        // is something else.
                        if (info.transport.equals("wifi") || info.transport.equals("eth") || info.altWifiConnected) {
                            onWifi = true;
                        }
                        WhitelistManager whitelistManager = WhitelistManager.INSTANCE;
                        // A due CIDR refresh takes priority over the transport check and gives 5
                        // minutes. Otherwise, being off Wi-Fi gives 10 minutes.
                        if (WhitelistManager.shouldRefreshCidr(this.service)) {
                            intervalMs = 300000L;
                        } else if (!onWifi) {
                            intervalMs = 600000L;
                        }
                    } catch (Exception ignored) {
                    }
                    // Clamps the delay to at least 60 s. The only values reaching here are 300000,
                    // 600000 or 900000 ms, and each passes unchanged; for example, 600000 stays
                    // 600000.
                    if (intervalMs >= minIntervalMs) {
                        minIntervalMs = intervalMs;
                    }
                    this.service.mainHandler.postDelayed(this, minIntervalMs);
                    break;
                } else {
                    break;
                }
        }
    }
}
