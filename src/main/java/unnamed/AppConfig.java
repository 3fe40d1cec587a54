package unnamed;

/**
 * Where the messenger gateway lives. The addresses come from JVM system properties, so every run
 * and every test can point the client at a local gateway (127.0.0.1):
 * <ul>
 * <li>{@code messenger.server} - "host:port" of the HTTP gateway (transport mode 1), default
 * "127.0.0.1:8080". The check request goes to {@code "http://" + this}.</li>
 * <li>{@code messenger.socket} - "host:port" of the socket gateway (transport mode 2), default: the
 * host of {@code messenger.server} with its port plus one (so "127.0.0.1:8081").</li>
 * <li>{@code messenger.resources} - base URL of the plain HTTP resources (language matrix and
 * language files), default {@code "http://" + messenger.server + "/res"}; a trailing '/' is
 * removed.</li>
 * </ul>
 * The values are read once, when the instance is created.
 */
public final class AppConfig {
    private static AppConfig instance;

    private final String httpAddress;
    private final String socketAddress;
    private final String resourceUrl;

    private AppConfig() {
        String server = System.getProperty("messenger.server");
        if (server == null || server.trim().length() == 0) {
            server = "127.0.0.1:8080";
        }
        server = server.trim();
        this.httpAddress = server;

        String socket = System.getProperty("messenger.socket");
        if (socket == null || socket.trim().length() == 0) {
            int colon = server.lastIndexOf(':');
            if (colon > 0) {
                int port = Integer.parseInt(server.substring(colon + 1));
                socket = server.substring(0, colon) + ":" + (port + 1);
            } else {
                socket = server + ":81";
            }
        }
        this.socketAddress = socket.trim();

        String res = System.getProperty("messenger.resources");
        if (res == null || res.trim().length() == 0) {
            res = "http://" + server + "/res";
        }
        res = res.trim();
        while (res.endsWith("/")) {
            res = res.substring(0, res.length() - 1);
        }
        this.resourceUrl = res;
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * @param socket true for the socket gateway, false for the HTTP gateway
     * @return "host:port" without a scheme
     */
    public String getServerAddress(boolean socket) {
        return socket ? this.socketAddress : this.httpAddress;
    }

    /** @return the resource base URL, without a trailing '/' */
    public String getResourceUrl() {
        return this.resourceUrl;
    }

    /**
     * The transport a new connection uses, from the system property {@code messenger.mode}:
     * 2 (socket) when it is "2" or "socket", else 1 (HTTP).
     */
    public int getMode() {
        String mode = System.getProperty("messenger.mode");
        return "2".equals(mode) || "socket".equals(mode) ? 2 : 1;
    }
}
