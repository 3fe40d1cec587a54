package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * How the client reaches the network: connection type, operator proxy and URL rewriting. Read once
 * from JVM system properties:
 * <ul>
 * <li>{@code messenger.connection}: 1 (default) = HttpConnection / socket through the platform;
 * 3 = HTTP written by hand over a raw socket to the proxy {@code hostNames[hostIndex]}.</li>
 * <li>{@code messenger.proxy}: "host:port" of that proxy (default "127.0.0.1:8080").</li>
 * <li>{@code messenger.proxy.auth}: value of a Proxy-Authorization header (default none).</li>
 * <li>{@code messenger.urlprefix}: a rewriting gateway prefix put before every URL (default none:
 * URLs pass through unchanged).</li>
 * <li>{@code messenger.banners}: "1" (default) when the gateway serves banners, else "0".</li>
 * </ul>
 * {@code hostNames} holds the proxy address at index 0 and the banner flag at index 1.
 */
public final class ConnectionSettings {
    public static int connectionType;
    public static String[] hostNames;
    public static int hostIndex;

    private static final String proxyAuth;
    private static final String urlPrefix;

    static {
        connectionType = Integer.parseInt(property("messenger.connection", "1"));
        hostNames = new String[] { property("messenger.proxy", "127.0.0.1:8080"), property("messenger.banners", "1") };
        hostIndex = 0;
        String auth = System.getProperty("messenger.proxy.auth");
        proxyAuth = auth == null || auth.length() == 0 ? "" : auth;
        urlPrefix = System.getProperty("messenger.urlprefix");
    }

    private ConnectionSettings() {
    }

    private static String property(String key, String def) {
        String value = System.getProperty(key);
        return value == null || value.trim().length() == 0 ? def : value.trim();
    }

    /**
     * @param url a full URL (for what 1)
     * @param what 1: the host[:port] of the URL, for the Host / X-Online-Host headers;
     *        2: the Proxy-Authorization value, the literal "" when none is configured
     */
    public static String resolveProxy(String url, int what) {
        if (what == 2) {
            return proxyAuth;
        }
        String rest = url;
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        int end = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '/' || c == '?' || c == ';') {
                end = i;
                break;
            }
        }
        return rest.substring(0, end);
    }

    /** Adds the configured proxy header to an HTTP request before it is sent. */
    public static void applyProxy(HttpConnection conn) throws IOException {
        if (proxyAuth.length() > 0) {
            conn.setRequestProperty("Proxy-Authorization", proxyAuth);
        }
    }

    /**
     * Puts a URL through the configured rewriting gateway.
     * @param encode true to percent-escape the URL when it is appended to the prefix
     * @return the URL unchanged when no prefix is configured
     */
    public static String buildUrl(String url, boolean encode) {
        if (urlPrefix == null || urlPrefix.length() == 0 || url == null) {
            return url;
        }
        if (!encode) {
            return urlPrefix + url;
        }
        StringBuffer sb = new StringBuffer(urlPrefix);
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append(c);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt((c >> 4) & 15));
                sb.append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
