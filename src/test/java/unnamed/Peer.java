package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import gateway.GatewayServer;

/**
 * Test helper: a second user's client. It speaks the stub's HTTP protocol as a master account
 * with one network login ("SERVICE/user"), keeps the message lines it receives and sends
 * requests of that login (messages, typing, nudges, status).
 */
final class Peer {
    final String service, user;
    /** The message lines received, oldest first. */
    final List<String> lines = new ArrayList<>();
    private String sid, hash;

    /** Creates the master account name (password "secret") with the login. */
    Peer(String name, String login) {
        service = login.substring(0, login.indexOf('/'));
        user = login.substring(login.indexOf('/') + 1);
        GatewayServer.addAccount(name, "secret", login);
    }

    Peer signIn(String name) throws Exception {
        sid = request("e_action", "ea_login", "e_user", name, "e_password", "secret", "e_network", "MASTER");
        waitLine("state=2");
        return this;
    }

    void signOut() throws Exception {
        request("e_action", "logout", "e_network", "MASTER");
    }

    /** Sends an action of the network login, e.g. ("send_message", to, "e_message", text). */
    void send(String action, String to, String... more) throws Exception {
        String[] kv = {"e_action", action, "e_user", to, "e_network", service, "e_hash", hash};
        String[] all = new String[kv.length + more.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(more, 0, all, kv.length, more.length);
        request(all);
    }

    /** Polls (up to 20 s) until a received line, decoded, matches the regular expression; returns it. */
    String waitLine(String regex) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (int seen = 0; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (; seen < lines.size(); seen++) {
                String line = URLDecoder.decode(lines.get(seen), "UTF-8");
                if (java.util.regex.Pattern.compile(regex).matcher(line).find()) {
                    return line;
                }
            }
            request("e_action", "poll");
        }
        throw new AssertionError("no line with " + regex + " in " + lines);
    }

    /** Posts the request; keeps the lines of the body; returns the e_hash header. */
    private synchronized String request(String... kv) throws Exception {
        StringBuilder body = new StringBuilder(sid == null ? "" : "sid=" + sid);
        for (int i = 0; i < kv.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("messenger.server") + "/dispatch").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) != -1;) {
                read.write(b);
            }
        }
        for (String line : new String(read.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (line.length() > 0) {
                lines.add(line);
            }
            if (line.startsWith("1:") && line.contains(";hash=")) {
                hash = line.substring(line.indexOf(";hash=") + 6, line.indexOf(';', line.indexOf(";hash=") + 1));
            }
        }
        return c.getHeaderField("e_hash");
    }
}
