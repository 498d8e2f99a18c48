/*
 * Measures whether a TCP connection to a VLESS endpoint opens within a timeout. call returns a
 * Triple of success flag, elapsed milliseconds and a host:port label, for example (true, 35,
 * a.example:443). Any failure, including name resolution, yields false rather than an exception.
 */
package app.vpn;

import com.zalrotec.freeze.remote.VlessEngine.VlessConfig;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

public final class TcpConnectProbe implements Callable {
   public final VlessConfig endpoint;
   public final long timeoutMs;

   public TcpConnectProbe(DiagnosticReport report, VlessConfig endpoint, long timeoutMs) {
      this.endpoint = endpoint;
      this.timeoutMs = timeoutMs;
   }

   @Override
   public final Object call() {
      int port = this.endpoint.getPort();
      String host = this.endpoint.getHost();
      long timeoutMs = this.timeoutMs;
      // The elapsed time is taken around the whole attempt, so a failure reports how long it took
      // to fail.
      long startMs = System.currentTimeMillis();

      Object outcome;
      try {
         Socket socket = new Socket();
         try {
            // The timeout is cast to int; a timeout of 0 means Socket.connect waits without limit.
            socket.connect(new InetSocketAddress(host, port), (int)timeoutMs);
         } catch (Throwable connectError) {
            // close the socket, keeping the connect error as the cause
            kotlin.io.CloseableKt.closeFinally(socket, connectError);
            throw connectError;
         }

         socket.close();
         outcome = Boolean.TRUE;
      } catch (Throwable error) {
         outcome = kotlin.ResultKt.createFailure(error);
      }

      // A captured failure becomes false; otherwise the stored TRUE is used.
      Boolean connected = (Boolean)(outcome instanceof kotlin.Result.Failure ? Boolean.FALSE : outcome);
      return new kotlin.Triple(connected, System.currentTimeMillis() - startMs, host + ':' + port);
   }
}
