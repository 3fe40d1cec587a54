/*
 * Checks that, with connection method 3, the device's handshake and connection test reach a local
 * gateway through a proxy that demands a Proxy-Authorization header. The test starts the gateway,
 * then a proxy on a free port; the proxy's accept thread hands each client socket to relay on a
 * thread of its own. The system properties naming the server, the connection method, the proxy and
 * its credentials are set before Device.start. relay reads one request head and answers 407 if the
 * header is missing. Otherwise it replays the request with HttpURLConnection and streams the reply
 * back without a Content-Length, so the client sees the end only when the socket closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import gateway.GatewayServer;

/**
 * Connection method 3: the connection test's requests go over raw sockets through an HTTP proxy
 * that wants a Proxy-Authorization header and ends its replies by closing the connection, without
 * a Content-Length.
 */
public class ProxyConnectionTest {
    /**
     * The exact header value relay compares against and the device is given through
     * messenger.proxy.auth.
     */
    private static final String AUTH = "Basic dXNlcjpzZWNyZXQ=";

    @Test
    public void connectionTestRequestsPassAnAuthorizingProxy() throws Exception {
        int port = Device.freePort();
        GatewayServer.start(port);
        // Port 0 lets the system pick a free port, read back with getLocalPort when the proxy
        // property is set.
        ServerSocket proxy = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> relay(client)).start();
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread, so the endless accept loop does not keep the JVM alive after the test.
        accept.setDaemon(true);
        accept.start();
        System.setProperty("messenger.server", "127.0.0.1:" + port);
        System.setProperty("messenger.connection", "3");
        System.setProperty("messenger.proxy", "127.0.0.1:" + proxy.getLocalPort());
        System.setProperty("messenger.proxy.auth", AUTH);
        Device.start();
        // Waits for a handshake at the gateway, then exactly one connection test "check" request
        // must have been logged.
        Device.until(() -> !GatewayServer.requests("handshake").isEmpty(), () -> "no handshake: " + GatewayServer.requests(null));
        assertEquals(1, GatewayServer.requests("check").size());
    }

    /** Passes one request on to the server named in its request line, or answers 407 without the header. */
    private static void relay(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time and tests before each read, so it stops right after the
            // blank line ending the head and leaves any body unread; for "GET /x HTTP/1.0\r\n\r\n"
            // it stops after the last LF, and it also stops at end of stream.
            for (int b; !head.toString("ISO-8859-1").replace("\r", "").endsWith("\n\n") && (b = in.read()) >= 0;) {
                head.write(b);
            }
            String[] lines = head.toString("ISO-8859-1").split("\r?\n");
            String[] request = lines[0].split(" ");
            boolean authorized = false;
            int length = 0;
            for (String line : lines) {
                // The whole line is compared ignoring case, value included, so extra spacing
                // around the value counts as not authorized.
                authorized |= line.equalsIgnoreCase("Proxy-Authorization: " + AUTH);
                if (line.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:"; without that header length stays 0
                    // and no body is read.
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            OutputStream out = s.getOutputStream();
            if (!authorized) {
                out.write("HTTP/1.0 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Only the method and body are passed on to the server; the client's other headers are
            // not copied.
            HttpURLConnection server = (HttpURLConnection) new URL(request[1]).openConnection();
            server.setRequestMethod(request[0]);
            if (length > 0) {
                server.setDoOutput(true);
                server.getOutputStream().write(body);
            }
            // The status line is HTTP/1.0 and its reason phrase is OK whatever the code.
            StringBuilder reply = new StringBuilder("HTTP/1.0 " + server.getResponseCode() + " OK\r\n");
            server.getHeaderFields().forEach((key, values) -> {
                // The null key is the server's status line, already written above; the length and
                // chunking headers are dropped because the body goes out raw and ends when the
                // socket closes.
                if (key != null && !key.equalsIgnoreCase("Content-Length") && !key.equalsIgnoreCase("Transfer-Encoding")) {
                    values.forEach(v -> reply.append(key).append(": ").append(v).append("\r\n"));
                }
            });
            out.write(reply.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            // For an error status getInputStream throws and the exception is caught below, so the
            // client gets only the head before the socket closes.
            server.getInputStream().transferTo(out);
        } catch (Exception e) {
            // the client went away
        }
    }
}
