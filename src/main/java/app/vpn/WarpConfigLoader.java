/*
 * Reads an encrypted WireGuard account from shared preferences, builds a JSON outbound description
 * from it, and publishes only whether that succeeded, through the static warpReady flag. Reading
 * and decrypting run under the shared preference lock; JSON parsing and building run after the
 * lock is released. Every failure path leaves the result null and so sets warpReady to false.
 * These include a missing preference, a decryption error, blank or oversized text, a short key and
 * malformed JSON.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WarpConfigLoader {
    /**
     * volatile, so other threads see the latest outcome without taking a lock.
     */
    public static volatile boolean warpReady;

    static {
        Executors.newSingleThreadExecutor(new NamedThreadFactory(11));
        new AtomicReference((Object) null);
        new AtomicBoolean(false);
    }

    public static void loadWarpConfig(Context context) {
        boolean ready;
        JSONObject config;
        String json;
        // Only the preference read and decryption run inside prefsLock, so the slower JSON work
        // does not hold the lock.
        synchronized (AntiblockUtils.prefsLock) {
            ready = false;
            SharedPreferences prefs = context.getSharedPreferences("antiblock", 0);
            config = null;
            String stored = prefs.getString("warp_account_aead_v1", null);
            if (stored != null) {
                try {
                    byte[] decrypted = AntiblockUtils.decryptPref(context, "antiblock_warp_aes_v1", "warp_account_aead_v1", stored);
                    if (decrypted != null) {
                        json = new String(decrypted, kotlin.text.Charsets.UTF_8);
                        // Blank text, or text over 65536 characters, counts as absent. This caps
                        // how much text JSONObject is ever asked to parse.
                        if (kotlin.text.StringsKt.isBlank(json) || json.length() > 65536) {
                            json = null;
                        }
                    } else {
                        json = null;
                    }
                } catch (Exception e) {
                    Log.w("SensitivePrefs", "warp decrypt failed: ".concat(e.getClass().getSimpleName()));
                    json = null;
                }
            } else {
                json = null;
            }
        }
        if (json != null) {
            try {
                JSONObject account = new JSONObject(json);
                String secretKey = account.optString("secretKey");
                // A secret key shorter than 40 characters leaves config null. That includes a
                // missing key, for which optString returns an empty string.
                if (secretKey.length() >= 40) {
                    // When the account has no address field, the default given here is used.
                    String address = account.optString("address", "172.16.0.2/32");
                    JSONObject outbound = new JSONObject();
                    outbound.put("tag", "warp");
                    outbound.put("protocol", "wireguard");
                    JSONObject settings = new JSONObject();
                    settings.put("secretKey", secretKey);
                    settings.put("address", new JSONArray().put(address));
                    JSONArray peers = new JSONArray();
                    JSONObject peer = new JSONObject();
                    peer.put("publicKey", "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo=");
                    peer.put("allowedIPs", new JSONArray().put("0.0.0.0/0"));
                    peer.put("endpoint", "162.159.192.1:2408");
                    peer.put("keepAlive", 25);
                    settings.put("peers", peers.put(peer));
                    // Three reserved values are read from reserved0, reserved1 and reserved2, each
                    // defaulting to 0 when absent.
                    settings.put("reserved", new JSONArray().put(account.optInt("reserved0", 0)).put(account.optInt("reserved1", 0)).put(account.optInt("reserved2", 0)));
                    // Fixed tunnel parameters: MTU 1280, two workers, no kernel TUN, and IPv4-only
                    // resolution.
                    settings.put("mtu", 1280);
                    settings.put("workers", 2);
                    settings.put("noKernelTun", true);
                    settings.put("domainStrategy", "ForceIPv4");
                    outbound.put("settings", settings);
                    JSONObject streamSettings = new JSONObject();
                    JSONObject sockopt = new JSONObject();
                    // dialerProxy names the outbound tagged proxy as the one this outbound dials
                    // through, chaining the WireGuard traffic behind it.
                    sockopt.put("dialerProxy", "proxy");
                    streamSettings.put("sockopt", sockopt);
                    outbound.put("streamSettings", streamSettings);
                    config = outbound;
                }
            } catch (Exception ignored) {
            }
        }
        // Ready only when a usable WireGuard outbound could be built from the stored account.
        warpReady = config != null && System.currentTimeMillis() >= 0L ? true : ready;
    }
}
