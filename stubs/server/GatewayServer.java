package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the messenger gateway server the app talks to (the real one cannot be had). It
 * keeps master accounts (with passwords), their IM-network logins, contacts, presence, messages
 * (offline ones too) and sessions in memory and relays events between the users signed in to it.
 * Start: {@code java stubs/server/GatewayServer.java [port]} (127.0.0.1 only; HTTP on port,
 * default 8080; socket mode on port+1). Tests: {@link #start(int)}, {@link #stop()},
 * {@link #requests(String)}. {@code stop()} only closes the listeners (a network outage); the data
 * stays, so a later {@code start} is the same server coming back.
 *
 * <h3>Framing (defined by the client: unnamed.StreamReader, MessengerConnection)</h3>
 * Requests: HTTP mode (1) POSTs {@code k=v&k=v} (URL-encoded values) to the check address, then
 * to {@code /dispatch}; the result goes in response headers ({@code e_result}, ...), the body holds
 * message lines. Socket mode (2): request lines {@code k=v;k=v;\n}; the response to each request,
 * in order, is the line {@code R k=v;k=v;\n}; message lines are pushed at any time. The session
 * is the cookie {@code sid=<hash>} (sent as {@code set-cookie}; HTTP param {@code sid}, socket
 * param {@code Cookie}). A message line is {@code <id>:<time>:<f2>:<f3>:<params>\n}, params
 * {@code name=urlencoded;} (the client cuts off the last char, the final ';'). Id 36 is a batch:
 * {@code content} = Base64(zlib(UTF-8 lines)) (unnamed.DecodingInputStream); this server sends
 * plain lines.
 *
 * <h3>Server event ids (com.ralnerex.messenger.ConnectionPresenter); f3 = own network login,
 * param network = its network, f2 = the other party</h3>
 * 1 account state (state 0 offline/1 signing in/2 online/3 failed, hash, error), 2 contact (name,
 * group, status, pmsg, blocked, avatar), 3 presence (status, pmsg, name), 4 contact removed,
 * 5 message (text), 6 offline message (text, sent), 7 typing (mode), 8 nudge (room), 9 auth
 * request (name), 10 invitation (room, text), 11 room join (room), 12 room leave (room), 13 room
 * message (room, text), 14 avatar (url), 15 file (url).
 */
public class GatewayServer {
    static final int EV_ACCOUNT = 1, EV_CONTACT = 2, EV_PRESENCE = 3, EV_CONTACT_REMOVED = 4, EV_MESSAGE = 5,
            EV_OFFLINE_MESSAGE = 6, EV_TYPING = 7, EV_NUDGE = 8, EV_AUTH_REQUEST = 9, EV_INVITATION = 10,
            EV_ROOM_JOIN = 11, EV_ROOM_LEAVE = 12, EV_ROOM_MESSAGE = 13, EV_AVATAR = 14, EV_FILE = 15;
    static final String[] TIPS = {
        "You can sign in to several IM networks at once: add them under Accounts.",
        "Press 0 in the contact list to jump to the next contact with new messages.",
        "Sign in invisibly to read your messages without being seen online." };
    static final String NETWORKS = "MSN, Yahoo, AIM, ICQ, GTalk, Jabber, Facebook";

    private static GatewayServer instance;

    /** Master account. */
    static final class Master {
        final String name;
        String password, email;
        final Map<String, String> profile = new LinkedHashMap<>();
        final List<Login> logins = new ArrayList<>();
        Master(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** An IM-network login of a master account, with its contacts and presence. */
    static final class Login {
        final String service, user;
        String password, status = "FLN", hash;
        boolean signin;
        final Map<String, String> contacts = new LinkedHashMap<>(); // id -> group
        Login(String service, String user, String password, boolean signin) {
            this.service = service;
            this.user = user;
            this.password = password;
            this.signin = signin;
        }
    }

    /** A signed-in master account: its queued message lines and, in socket mode, its stream. */
    static final class Session {
        final String hash;
        final Master master;
        final List<String> queue = new ArrayList<>();
        OutputStream out;
        Session(String hash, Master master) {
            this.hash = hash;
            this.master = master;
        }
    }

    final Map<String, Master> accounts = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Messages for network logins not signed in: "SERVICE/user" -> lines. */
    final Map<String, List<String>> offline = new ConcurrentHashMap<>();
    final List<Map<String, String>> recorded = Collections.synchronizedList(new ArrayList<>());
    private int tip;
    private int port;
    private HttpServer http;
    private ServerSocket socketServer;

    public static synchronized GatewayServer start(int port) throws IOException {
        if (instance == null) {
            instance = new GatewayServer();
        }
        instance.open(port);
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.close();
        }
    }

    public static GatewayServer get() {
        return instance;
    }

    /** The requests received with this e_action (all when null), oldest first. */
    public static List<Map<String, String>> requests(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (instance.recorded) {
            for (Map<String, String> r : instance.recorded) {
                if (action == null || action.equals(r.get("e_action"))) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    /** Adds a master account with network logins given as "SERVICE/user" (signed in with it). */
    public static void addAccount(String name, String password, String... logins) {
        Master master = new Master(name, password);
        for (String login : logins) {
            int slash = login.indexOf('/');
            master.logins.add(new Login(login.substring(0, slash), login.substring(slash + 1), "", true));
        }
        instance.accounts.put(name.toLowerCase(), master);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("gateway stand-in: http://127.0.0.1:" + port + ", socket 127.0.0.1:" + (port + 1));
    }

    void open(int port) throws IOException {
        this.port = port;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, port), 50);
        http.createContext("/", this::serveHttp);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        socketServer = new ServerSocket();
        socketServer.setReuseAddress(true);
        socketServer.bind(new InetSocketAddress(local, port + 1));
        final ServerSocket server = socketServer;
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serveSocket(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "gateway-accept");
        t.setDaemon(true);
        t.start();
    }

    void close() {
        http.stop(0);
        try {
            socketServer.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions.values()) {
            synchronized (s) {
                if (s.out != null) {
                    try {
                        s.out.close();
                    } catch (IOException ignored) {
                    }
                    s.out = null;
                }
            }
        }
    }

    // ------------------------------------------------------------------------------ transports

    private void serveHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] body = resource(path);
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    ex.getResponseBody().write(body);
                }
                return;
            }
            Map<String, String> req = new LinkedHashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    req.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            Session session = sessions.get(String.valueOf(req.get("sid")));
            Map<String, String> res = new LinkedHashMap<>();
            StringBuilder lines = new StringBuilder();
            Session now = handle(req, res, session, null);
            if (now != null) { // poll, and any other answer of a session, carries its queued lines
                synchronized (now) {
                    for (String line : now.queue) {
                        lines.append(line).append('\n');
                    }
                    now.queue.clear();
                }
            }
            res.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            byte[] body = lines.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private byte[] resource(String path) throws IOException {
        String base = "/res/languages/1.2/";
        if (path.equals(base + "matrix.php")) {
            return "**start**\nEnglish = en_GB\n".getBytes(StandardCharsets.UTF_8);
        }
        Path file = Paths.get(System.getProperty("gateway.languages", "src/main/resources"), path.substring(base.length()));
        if (!path.startsWith(base) || !path.endsWith(".txt") || path.contains("..") || !Files.isRegularFile(file)) {
            return null;
        }
        return ("**start**\n" + new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    private void serveSocket(Socket socket) {
        Session session = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                Map<String, String> req = new LinkedHashMap<>();
                for (String pair : line.toString(StandardCharsets.ISO_8859_1).split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        req.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                line.reset();
                String cookie = req.get("Cookie");
                if (session == null && cookie != null && cookie.startsWith("sid=")) {
                    session = sessions.get(cookie.substring(4));
                }
                Map<String, String> res = new LinkedHashMap<>();
                Session now = handle(req, res, session, out);
                StringBuilder reply = new StringBuilder("R ");
                res.forEach((k, v) -> reply.append(k).append('=').append(enc(v)).append(';'));
                synchronized (out) {
                    out.write(reply.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                if (now != null && now != session || now != null && now.out != out) {
                    session = now;
                    attach(now, out);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
        if (session != null) {
            synchronized (session) {
                if (session.out != null && socket.isClosed()) {
                    session.out = null;
                }
            }
        }
    }

    /** Binds a session to a socket stream and flushes its queued lines there. */
    private static void attach(Session session, OutputStream out) throws IOException {
        synchronized (session) {
            session.out = out;
            flush(session);
        }
    }

    private static void flush(Session session) {
        if (session.out == null) {
            return;
        }
        try {
            synchronized (session.out) {
                for (String line : session.queue) {
                    session.out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
                session.out.flush();
            }
            session.queue.clear();
        } catch (IOException e) {
            session.out = null;
        }
    }

    // ------------------------------------------------------------------------------- requests

    /**
     * Handles one request, fills the response fields and returns the session it belongs to after
     * it (null when none).
     */
    Session handle(Map<String, String> req, Map<String, String> res, Session session, OutputStream socket) {
        recorded.add(req);
        String action = String.valueOf(req.get("e_action"));
        String user = req.get("e_user");
        Master master = user == null ? null : accounts.get(user.toLowerCase());
        res.put("e_result", "OK");
        if (session == null && req.get("e_hash") != null) {
            session = sessions.get(req.get("e_hash"));
        }
        switch (action) {
            case "check":
                // HTTP dispatches to http://e_server/dispatch, sockets connect to e_server:e_port
                res.put("e_server", socket == null ? "127.0.0.1:" + port : "127.0.0.1");
                res.put("e_port", String.valueOf(port + 1));
                res.put("e_status", "0");
                res.put("e_time", String.valueOf(System.currentTimeMillis()));
                break;
            case "ea_availability":
                String error = nameError(user);
                res.put("e_available", error == null ? "yes" : "no");
                if (error != null) {
                    res.put("e_error", error);
                }
                break;
            case "ea_create":
                error = nameError(user);
                if (error != null) {
                    return fail(res, error);
                }
                master = new Master(user, req.get("e_password"));
                master.email = req.get("e_email");
                for (String k : new String[] {"e_gender", "e_dob", "e_newsletter"}) {
                    master.profile.put(k, req.get(k));
                }
                accounts.put(user.toLowerCase(), master);
                return signIn(master, res, null);
            case "ea_login":
                if (master == null || !master.password.equals(req.get("e_password"))) {
                    return fail(res, "Wrong user name or password.");
                }
                return signIn(master, res, null);
            case "recover":
                if (session == null) {
                    if (master == null || !master.password.equals(req.get("e_password")) || req.get("e_hash") == null) {
                        return fail(res, "Session expired.");
                    }
                    return signIn(master, res, req.get("e_hash"));
                }
                res.put("set-cookie", "sid=" + session.hash);
                break;
            case "ea_retrieve_password":
                if (master == null) {
                    return fail(res, "Unknown user name.");
                }
                break;
            case "request_dyk":
                synchronized (this) {
                    res.put("e_dyk", TIPS[tip++ % TIPS.length]);
                }
                break;
            case "network_support":
                res.put("e_networks", NETWORKS);
                break;
            case "poll":
                if (session == null) {
                    return fail(res, "Session expired.");
                }
                break;
            case "ea_add_login":
                if (session == null) {
                    return fail(res, "Not signed in.");
                }
                Login login = new Login(req.get("e_service"), user, req.get("e_password"), true);
                synchronized (session.master) {
                    session.master.logins.add(login);
                }
                announce(session, login);
                break;
            case "logout":
                if (session != null && "MASTER".equals(req.get("e_network"))) {
                    signOut(session);
                    return null;
                }
                break;
            default:
                // handshake, ping, feature_log and every other action: recorded above
        }
        return session;
    }

    private static Session fail(Map<String, String> res, String error) {
        res.put("e_result", "KO");
        res.put("e_error", error);
        return null;
    }

    private String nameError(String name) {
        if (name == null || name.trim().length() < 5 || name.trim().length() > 20) {
            return "A user name has 5 to 20 characters.";
        }
        return accounts.containsKey(name.trim().toLowerCase()) ? "The user name " + name + " is already taken." : null;
    }

    /** Opens a session for the account and queues the state of each of its network logins. */
    private Session signIn(Master master, Map<String, String> res, String hash) {
        Session session = new Session(hash != null ? hash : UUID.randomUUID().toString().replace("-", ""), master);
        for (Session old : sessions.values()) {
            if (old.master == master) {
                sessions.remove(old.hash);
            }
        }
        sessions.put(session.hash, session);
        res.put("e_hash", session.hash);
        res.put("e_paid", "false");
        res.put("set-cookie", "sid=" + session.hash + "; Path=/");
        List<Login> logins;
        synchronized (master) {
            logins = new ArrayList<>(master.logins);
        }
        for (Login login : logins) {
            announce(session, login);
        }
        return session;
    }

    /** Queues a network login's state (signing in, online, contacts, offline messages). */
    private void announce(Session session, Login login) {
        login.hash = UUID.randomUUID().toString().replace("-", "");
        if (!login.signin) {
            send(session, EV_ACCOUNT, "", login, "state", "0", "hash", login.hash);
            return;
        }
        send(session, EV_ACCOUNT, "", login, "state", "1", "hash", login.hash);
        send(session, EV_ACCOUNT, "", login, "state", "2", "hash", login.hash);
        login.status = "NLN";
        for (Map.Entry<String, String> c : login.contacts.entrySet()) {
            Login other = findLogin(login.service, c.getKey());
            send(session, EV_CONTACT, c.getKey(), login, "name", c.getKey(), "group", c.getValue(), "status",
                    other == null ? "FLN" : other.status, "blocked", "false");
        }
        List<String> waiting = offline.remove(login.service + "/" + login.user);
        if (waiting != null) {
            synchronized (session) {
                session.queue.addAll(waiting);
                flush(session);
            }
        }
        presence(login);
    }

    private void signOut(Session session) {
        sessions.remove(session.hash);
        for (Login login : session.master.logins) {
            login.status = "FLN";
            presence(login);
        }
    }

    /** Tells the signed-in users who have this login as a contact its presence. */
    private void presence(Login login) {
        for (Session s : sessions.values()) {
            for (Login own : s.master.logins) {
                if (own.service.equals(login.service) && own.contacts.containsKey(login.user) && "NLN".equals(own.status)) {
                    send(s, EV_PRESENCE, login.user, own, "status", login.status);
                }
            }
        }
    }

    Login findLogin(String service, String user) {
        for (Session s : sessions.values()) {
            for (Login l : s.master.logins) {
                if (l.service.equals(service) && l.user.equalsIgnoreCase(user)) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Queues (and in socket mode pushes) the message line {@code id:time:from:login:params}. */
    static void send(Session session, int id, String from, Login to, String... params) {
        StringBuilder line = new StringBuilder().append(id).append(':').append(System.currentTimeMillis()).append(':')
                .append(enc(from)).append(':').append(enc(to.user)).append(":network=").append(to.service).append(';');
        for (int i = 0; i < params.length; i += 2) {
            line.append(params[i]).append('=').append(enc(params[i + 1])).append(';');
        }
        synchronized (session) {
            session.queue.add(line.toString());
            flush(session);
        }
    }

    /** The client's URL encoding (space as '+', ':' and ';' escaped). */
    static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
