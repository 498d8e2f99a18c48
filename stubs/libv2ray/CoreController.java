// Stand-in for the Xray core's mobile binding (libv2ray): the core is an engine, not rebuilt here.
// While started it listens on each SOCKS inbound of the Xray JSON config it was given and relays
// SOCKS5 CONNECT (no auth, IPv4 or domain target) directly to the target; routing and outbounds
// are not applied.
package libv2ray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void startLoop(String configJson) throws Exception {
        if (running) throw new IllegalStateException("core already running");
        try {
            JSONArray inbounds = new JSONObject(configJson).optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if (!"socks".equals(inbound.optString("protocol"))) continue;
                String listen = inbound.optString("listen");
                ServerSocket server = new ServerSocket();
                listeners.add(server);
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(listen.isEmpty() ? "127.0.0.1" : listen,
                        Integer.parseInt(inbound.get("port").toString())));
                Thread accept = new Thread(() -> accept(server), "xray-socks-" + server.getLocalPort());
                accept.setDaemon(true);
                accept.start();
                acceptors.add(accept);
            }
        } catch (Exception e) {
            stopLoop();
            throw e;
        }
        if (listeners.isEmpty()) throw new IllegalArgumentException("config has no socks inbound");
        running = true;
        handler.onEmitStatus(0, "started, socks inbounds " + listeners);
    }

    public synchronized void stopLoop() {
        boolean wasRunning = running;
        running = false;
        for (ServerSocket server : listeners) closeQuietly(server);
        listeners.clear();
        // The port is free again only once the thread blocked in accept() has left it.
        for (Thread accept : acceptors) {
            try {
                accept.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
        for (Socket socket : connections) closeQuietly(socket);
        connections.clear();
        if (wasRunning) handler.onEmitStatus(0, "stopped");
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                connections.add(client);
                Thread relay = new Thread(() -> serve(client), "xray-relay");
                relay.setDaemon(true);
                relay.start();
            } catch (IOException e) {
                return; // closed by stopLoop
            }
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) noAuth |= method == 0;
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth) return;
            byte[] request = new byte[4]; // VER CMD RSV ATYP
            in.readFully(request);
            String host;
            if (request[3] == 1) {
                byte[] ip = new byte[4];
                in.readFully(ip);
                host = (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
            } else if (request[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8); // address type not supported
                return;
            }
            int port = in.readUnsignedShort();
            if (request[1] != 1) {
                reply(out, 7); // command not supported: CONNECT only
                return;
            }
            try {
                target = new Socket();
                // The stub connects straight to the requested target, unlike the Xray core, which
                // sends traffic through the config's routing rules and outbounds.
                target.connect(new InetSocketAddress(host, port), 10_000);
            } catch (IOException e) {
                reply(out, 5); // connection refused
                return;
            }
            connections.add(target);
            reply(out, 0);
            Socket upstream = target;
            Thread up = new Thread(() -> pump(in, upstream), "xray-relay-up");
            up.setDaemon(true);
            up.start();
            pump(target.getInputStream(), client);
        } catch (IOException e) {
            // client or target went away
        } finally {
            closeQuietly(client);
            closeQuietly(target);
            connections.remove(client);
            if (target != null) connections.remove(target);
        }
    }

    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[] {5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies until either side ends, then half-closes the destination. */
    private static void pump(InputStream from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = from.read(buffer)) != -1; ) out.write(buffer, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(to);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
