// Stand-in for the messenger gateway server (outside code the app talks to); see the class comment.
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
import java.util.Base64;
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
 * in order, is the line {@code R k=v;k=v;\n}; message lines are pushed at any time. The answer to
 * retrieve_file and proxy carries a file: the HTTP body, or in socket mode e_length bytes right after
 * its line. Pictures (send_file, set_picture) are served at {@code /files/<name>}. The session
 * is the cookie {@code sid=<hash>} (sent as {@code set-cookie}; HTTP param {@code sid}, socket
 * param {@code Cookie}). A message line is {@code <id>:<time>:<f2>:<f3>:<params>\n} (f2, f3 as they
 * are: the client does not decode them), params
 * {@code name=urlencoded;} (the client cuts off the last char, the final ';'). Id 36 is a batch:
 * {@code content} = Base64(zlib(UTF-8 lines)) (unnamed.DecodingInputStream); this server sends
 * plain lines.
 *
 * <h3>Server event ids (com.ralnerex.messenger.ConnectionPresenter); f3 = own network login,
 * param network = its network, f2 = the other party</h3>
 * 1 account state (state 0 offline/1 signing in/2 online/3 failed, hash, error, signin = auto sign-in,
 * nick), 2 contact (name,
 * group, status, pmsg, blocked, avatar), 3 presence (status, pmsg, name), 4 contact removed,
 * 5 message (text), 6 offline message (text, sent), 7 typing (mode), 8 nudge (room), 9 auth
 * request (name), 10 invitation (room, text), 11 room join (room), 12 room leave (room), 13 room
 * message (room, text), 14 avatar (url), 15 file (url), 16 profile of the master account (f3 = its
 * name, network MASTER; email, newsletter).
 */
public class GatewayServer {
    static final int EV_ACCOUNT = 1, EV_CONTACT = 2, EV_PRESENCE = 3, EV_CONTACT_REMOVED = 4, EV_MESSAGE = 5,
            EV_OFFLINE_MESSAGE = 6, EV_TYPING = 7, EV_NUDGE = 8, EV_AUTH_REQUEST = 9, EV_INVITATION = 10,
            EV_ROOM_JOIN = 11, EV_ROOM_LEAVE = 12, EV_ROOM_MESSAGE = 13, EV_AVATAR = 14, EV_FILE = 15, EV_PROFILE = 16;
    static final String[] TIPS = {
        "You can sign in to several IM networks at once: add them under Accounts.",
        "Press 0 in the contact list to jump to the next contact with new messages.",
        "Sign in invisibly to read your messages without being seen online." };
    static final String NETWORKS = "MSN, Yahoo, AIM, ICQ, GTalk, Jabber, Facebook";

    private static GatewayServer instance;

    /** Master account. */
    static final class Master {
        final String name;
        String password, email, status = "NLN"; // status: the presence its logins sign in with
        String picture; // the address of its own picture (set_picture), a new one for each picture
        final Map<String, String> profile = new LinkedHashMap<>();
        final List<Login> logins = new ArrayList<>();
        Master(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** An IM-network login of a master account, with its contacts and presence. */
    static final class Login {
        final String service;
        String user, nick = ""; // user changes with ea_update_login; nick: the screen name
        String password, status = "FLN", hash, pmsg = "";
        boolean signin;
        final Map<String, String> contacts = new LinkedHashMap<>(); // id -> group
        final Map<String, String> asked = new ConcurrentHashMap<>(); // contacts added, not yet accepted: id -> group
        final java.util.Set<String> blocked = ConcurrentHashMap.newKeySet(); // contact ids, lower case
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
    /**
     * The IM networks' own users, "SERVICE/user" (lower case) -> password and contact list: a
     * login added with ea_add_login for one of them signs in only with that password and gets its
     * contacts; other ids are new users of their network.
     */
    final Map<String, Login> directory = new ConcurrentHashMap<>();
    final List<Map<String, String>> recorded = Collections.synchronizedList(new ArrayList<>());
    /** Conference rooms, "SERVICE/room" -> member id (lower case) -> joined (false: invited only). */
    final Map<String, Map<String, Boolean>> rooms = new ConcurrentHashMap<>();
    private int tip;
    /** What check offers as an update (its address; null: none) and request_survey as a survey. */
    volatile String updateUrl, surveyUrl, surveyName;
    /** Whether request_dyk answers with a tip; off until turned on, so the notice covers no other test's screen. */
    volatile boolean tips;
    /** Languages in the matrix besides English (code -> name) and their files (file name -> text, or a Long size). */
    final Map<String, String> languages = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, Object> languageFiles = new ConcurrentHashMap<>();
    /** Emoticon packs by network ("msn"): the network's codes. */
    final Map<String, String> emoticonPacks = new ConcurrentHashMap<>();
    /** Pictures sent with send_file or set with set_picture, served at /files/<name>. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** A file the request being handled answers with (retrieve_file, proxy): the HTTP body, or the bytes after the socket answer. */
    private final ThreadLocal<byte[]> binary = new ThreadLocal<>();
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

    /** Puts a contact (in group, "" for none) into the contact list of the network login "SERVICE/user". */
    public static void addContact(String login, String contact, String group) {
        for (Master master : instance.accounts.values()) {
            for (Login l : master.logins) {
                if (login.equalsIgnoreCase(l.service + "/" + l.user)) {
                    l.contacts.put(contact, group);
                }
            }
        }
        Login user = instance.directory.get(login.toLowerCase());
        if (user != null) {
            user.contacts.put(contact, group);
        }
    }

    /** Sets the e-mail address and newsletter choice of a master account. */
    public static void setProfile(String name, String email, boolean newsletter) {
        Master master = instance.accounts.get(name.toLowerCase());
        master.email = email;
        master.profile.put("e_newsletter", String.valueOf(newsletter));
    }

    /** Adds a user of an IM network ("SERVICE/user") with its password, not yet added to any master account. */
    public static void addNetworkUser(String login, String password) {
        int slash = login.indexOf('/');
        instance.directory.put(login.toLowerCase(), new Login(login.substring(0, slash), login.substring(slash + 1), password, false));
    }

    /** Turns the tips (request_dyk) on or off. */
    public static void setTips(boolean on) {
        instance.tips = on;
    }

    /** Offers an update at this address in the answers to check (null: no update). */
    public static void setUpdate(String url) {
        instance.updateUrl = url;
    }

    /** Offers a survey in the answers to request_survey (null url: none). */
    public static void setSurvey(String url, String name) {
        instance.surveyName = name;
        instance.surveyUrl = url;
    }

    /**
     * Lists a language in the matrix. Its file: the text (a String), that many generated bytes (a
     * Long; sent until the client stops reading), or none (null: the download gets 404).
     */
    public static void addLanguage(String name, String code, Object file) {
        instance.languages.put(code, name);
        if (file != null) {
            instance.languageFiles.put(code + ".txt", file);
        }
    }

    /** Serves the emoticon pack of a network ("msn"): its codes, space separated. */
    public static void addEmoticonPack(String network, String codes) {
        instance.emoticonPacks.put(network, codes);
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
            if ("GET".equals(ex.getRequestMethod()) && streamLanguage(ex, path)) {
                return;
            }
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
            if (now != null && binary.get() == null) { // poll, and any other answer of a session, carries its queued lines
                synchronized (now) {
                    for (String line : now.queue) {
                        lines.append(line).append('\n');
                    }
                    now.queue.clear();
                }
            }
            res.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            byte[] body = binary.get() != null ? binary.get() : lines.toString().getBytes(StandardCharsets.UTF_8);
            binary.remove();
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private byte[] resource(String path) throws IOException {
        String base = "/res/languages/1.2/";
        if (path.equals(base + "matrix.php")) {
            StringBuilder matrix = new StringBuilder("**start**\nEnglish = en_GB\n");
            languages.forEach((code, name) -> matrix.append(name).append(" = ").append(code).append('\n'));
            return matrix.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/files/")) {
            return files.get(path.substring(7));
        }
        if (path.startsWith("/res/emoticons/") && path.endsWith(".pack")) {
            String codes = emoticonPacks.get(path.substring(15, path.length() - 5));
            return codes == null ? null : codes.getBytes(StandardCharsets.UTF_8);
        }
        Object text = languageFiles.get(path.substring(path.lastIndexOf('/') + 1));
        if (path.startsWith(base) && text instanceof String) {
            return ("**start**\n" + text).getBytes(StandardCharsets.UTF_8);
        }
        Path file = Paths.get(System.getProperty("gateway.languages", "src/main/resources"), path.substring(Math.min(base.length(), path.length())));
        if (!path.startsWith(base) || !path.endsWith(".txt") || path.contains("..") || !Files.isRegularFile(file)) {
            return null;
        }
        return ("**start**\n" + new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    /** Sends a generated language file of the registered size, until the client stops reading. */
    private boolean streamLanguage(HttpExchange ex, String path) {
        Object size = languageFiles.get(path.substring(path.lastIndexOf('/') + 1));
        if (!(size instanceof Long)) {
            return false;
        }
        byte[] block = "%TXT_FILLER%=Lorem ipsum dolor sit amet\n".repeat(1600).getBytes(StandardCharsets.UTF_8);
        try {
            ex.sendResponseHeaders(200, (Long) size);
            for (long sent = 0; sent < (Long) size; sent += block.length) {
                ex.getResponseBody().write(block, 0, (int) Math.min(block.length, (Long) size - sent));
            }
        } catch (IOException e) {
            // the client stopped reading
        }
        return true;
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
                    if (binary.get() != null) {
                        out.write(binary.get());
                        binary.remove();
                    }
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
    Session handle(Map<String, String> req, Map<String, String> res, Session session, OutputStream socket) throws IOException {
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
                res.put("e_updateavailable", String.valueOf(updateUrl != null));
                if (updateUrl != null) {
                    res.put("e_update", updateUrl);
                }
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
                master.status = req.getOrDefault("e_status", "NLN");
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
            case "request_survey":
                res.put("e_enabled", String.valueOf(surveyUrl != null));
                if (surveyUrl != null) {
                    res.put("e_url", surveyUrl);
                    res.put("e_name", surveyName);
                }
                break;
            case "request_dyk":
                synchronized (this) {
                    if (tips) {
                        res.put("e_dyk", TIPS[tip++ % TIPS.length]);
                    }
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
                if (user == null || user.trim().isEmpty() || req.get("e_password") == null || req.get("e_password").isEmpty()) {
                    return fail(res, "An account needs an id and a password.");
                }
                Login login = own(session, req); // added before: tried again, e.g. with another password
                if (login == null) {
                    login = new Login(req.get("e_service"), user.trim(), req.get("e_password"), true);
                    known(login);
                    synchronized (session.master) {
                        session.master.logins.add(login);
                    }
                }
                login.password = req.get("e_password");
                login.signin = !"false".equals(req.get("e_signin"));
                announce(session, login);
                break;
            case "ea_update_login": // e_user: the id now; a new id is another user of the network
                login = own(session, req);
                if (login == null) {
                    return fail(res, "No such account.");
                }
                String newUser = req.get("e_newuser");
                boolean renamed = newUser != null && !newUser.trim().equalsIgnoreCase(login.user);
                if (renamed) {
                    goOffline(login);
                    login.user = newUser.trim();
                    known(login);
                }
                login.password = req.getOrDefault("e_password", login.password);
                login.signin = "true".equals(req.get("e_signin"));
                if (renamed) {
                    state(session, login, "0", null);
                }
                break;
            case "ea_remove_login":
                login = own(session, req);
                if (login == null) {
                    return fail(res, "No such account.");
                }
                goOffline(login);
                synchronized (session.master) {
                    session.master.logins.remove(login);
                }
                break;
            case "ea_login_network": // signs a login in with the status e_status, or out with FLN
                login = own(session, req);
                if (login == null) { // reported as the login's state (3, with the error), as every sign-in's outcome is
                    if (session != null) {
                        state(session, new Login(req.get("e_service"), req.get("e_user"), "", true), "3", "No such account.");
                    }
                    return fail(res, "No such account.");
                }
                if ("FLN".equals(req.get("e_status"))) {
                    goOffline(login);
                    state(session, login, "0", null);
                } else {
                    connect(session, login, req.getOrDefault("e_status", session.master.status));
                }
                break;
            case "screen": // the nickname of one network login (its e_hash)
                login = own(session, req);
                if (login == null) {
                    return fail(res, "No such account.");
                }
                login.nick = req.getOrDefault("e_screen", "");
                state(session, login, "FLN".equals(login.status) ? "0" : "2", null);
                presence(login);
                break;
            case "ea_get_profile": // answered in the headers and as event 16 (profile)
            case "ea_update_profile": // only the fields sent change
            case "save_profile":
                if (session == null) {
                    return fail(res, "Not signed in.");
                }
                return profile(action, req, res, session);
            case "status": // own presence: of one network login (its e_hash), or of all (MASTER)
                if (session != null && "MASTER".equals(req.get("e_network"))) {
                    session.master.status = req.get("e_status");
                }
                for (Login l : session == null ? new ArrayList<Login>() : session.master.logins) {
                    if (!"FLN".equals(l.status) && ("MASTER".equals(req.get("e_network")) || l.hash.equals(req.get("e_hash")))) {
                        l.status = req.get("e_status");
                        l.pmsg = req.getOrDefault("e_message", "");
                        presence(l);
                    }
                }
                break;
            case "send_message":
            case "typing":
            case "buzz":
            case "leave":
                relay(action, req, session);
                break;
            case "send_file":
                return sendFile(req, res, session);
            case "set_picture": // the account's own picture at a new address: signed-in buddies get it now, others with request_picture
                if (session == null) {
                    return fail(res, "Not signed in.");
                }
                session.master.picture = store(Base64.getDecoder().decode(req.getOrDefault("e_data", "")));
                for (Login l : session.master.logins) {
                    tellContacts(l, EV_AVATAR, "url", session.master.picture);
                }
                break;
            case "retrieve_file": // a file this server serves, as binary (see transports)
            case "proxy":
                byte[] file = resource(java.net.URI.create(String.valueOf(req.get("e_url"))).getPath());
                if (file == null) {
                    return fail(res, "File not found.");
                }
                res.put("e_length", String.valueOf(file.length));
                binary.set(file);
                break;
            case "request_picture":
            case "add_contact":
            case "accept_contact":
            case "delete_contact":
            case "block_contact":
            case "unblock_contact":
                contacts(action, req, own(session, req));
                break;
            case "invite_contact":
            case "accept_invitation":
            case "decline_invitation":
            case "send_message_room":
            case "typing_room":
            case "buzz_room":
            case "leave_room":
                room(action, req, own(session, req));
                break;
            case "logout":
                if (session != null && "MASTER".equals(req.get("e_network"))) {
                    signOut(session);
                    return null;
                }
                if (own(session, req) != null) { // one network login (its e_hash) signs out
                    goOffline(own(session, req));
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
            state(session, login, "0", null);
            return;
        }
        connect(session, login, session.master.status);
    }

    /**
     * Signs a network login in with a status: its state (3 with an error when the network knows
     * the id with another password), contacts, offline messages, and its presence to others.
     */
    private void connect(Session session, Login login, String status) {
        Login user = directory.get((login.service + "/" + login.user).toLowerCase());
        if (user != null && !user.password.equals(login.password)) {
            state(session, login, "3", "Wrong password.");
            return;
        }
        state(session, login, "1", null);
        state(session, login, "2", null);
        login.status = status;
        for (Map.Entry<String, String> c : login.contacts.entrySet()) {
            Login other = findLogin(login.service, c.getKey());
            send(session, EV_CONTACT, c.getKey(), login, "name", c.getKey(), "group", c.getValue(), "status",
                    shown(other), "pmsg", other == null ? "" : other.pmsg, "blocked", String.valueOf(login.blocked.contains(c.getKey().toLowerCase())));
        }
        List<String> waiting = offline.remove(login.service + "/" + login.user.toLowerCase());
        if (waiting != null) {
            synchronized (session) {
                session.queue.addAll(waiting);
                flush(session);
            }
        }
        presence(login);
    }

    /** Queues event 1 (account state) of a network login: its hash, auto sign-in and nickname. */
    private static void state(Session session, Login login, String state, String error) {
        send(session, EV_ACCOUNT, "", login, "state", state, "signin", String.valueOf(login.signin), "nick", login.nick,
                "error", error, "hash", login.hash);
    }

    /** The session's network login named by e_hash, or by e_service and e_user; null when none. */
    private static Login own(Session session, Map<String, String> req) {
        List<Login> logins = new ArrayList<>();
        if (session != null) {
            synchronized (session.master) {
                logins.addAll(session.master.logins);
            }
        }
        for (Login l : logins) {
            if (l.hash != null && l.hash.equals(req.get("e_hash"))
                    || l.service.equalsIgnoreCase(String.valueOf(req.get("e_service"))) && l.user.equalsIgnoreCase(String.valueOf(req.get("e_user")))) {
                return l;
            }
        }
        return null;
    }

    /** Gives a login the contacts of the network user it names, if the network knows it. */
    private void known(Login login) {
        login.contacts.clear();
        Login user = directory.get((login.service + "/" + login.user).toLowerCase());
        if (user != null) {
            login.contacts.putAll(user.contacts);
        }
    }

    /** A signed-in network login signs out: the users who have it as a contact see it offline. */
    private void goOffline(Login login) {
        if (!"FLN".equals(login.status)) {
            login.status = "FLN";
            presence(login);
        }
    }

    /** The master account's profile: e-mail, newsletter, password and the saved profile text. */
    private Session profile(String action, Map<String, String> req, Map<String, String> res, Session session) {
        Master master = session.master;
        synchronized (master) {
            if (action.equals("save_profile")) {
                master.profile.put("profile", req.get("e_profile"));
            } else if (action.equals("ea_update_profile")) {
                String email = req.get("e_email"), password = req.get("e_password");
                if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return fail(res, "Invalid e-mail address.");
                }
                if (password != null && password.length() < 4) {
                    return fail(res, "A password has at least 4 characters.");
                }
                master.email = email != null ? email : master.email;
                master.password = password != null ? password : master.password;
                if (req.get("e_newsletter") != null) {
                    master.profile.put("e_newsletter", req.get("e_newsletter"));
                }
            } else {
                String newsletter = String.valueOf("true".equals(master.profile.get("e_newsletter")));
                res.put("e_email", master.email == null ? "" : master.email);
                res.put("e_newsletter", newsletter);
                send(session, EV_PROFILE, "", new Login("MASTER", master.name, "", false), "email", res.get("e_email"),
                        "newsletter", newsletter);
            }
        }
        return session;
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
        tellContacts(login, EV_PRESENCE, "status", shown(login), "pmsg", login.pmsg, "name", login.nick);
    }

    /** Sends an event about a login to the signed-in users who have it as a contact. */
    private void tellContacts(Login login, int event, String... params) {
        for (Session s : sessions.values()) {
            for (Login own : s.master.logins) {
                if (own.service.equals(login.service) && own.contacts.containsKey(login.user) && !"FLN".equals(own.status)) {
                    send(s, event, login.user, own, params);
                }
            }
        }
    }

    /** The status others see: invisible shows as offline. */
    private static String shown(Login login) {
        return login == null || "HDN".equals(login.status) ? "FLN" : login.status;
    }

    /**
     * One-to-one actions of the sender's network login (found by e_hash) towards the contact
     * e_user: a message reaches the contact's sessions, or waits as an offline message until that
     * login signs in; typing and nudges reach only online contacts; leaving a chat ends its typing
     * mark there.
     */
    private void relay(String action, Map<String, String> req, Session session) {
        Login own = null;
        for (Login l : session == null ? new ArrayList<Login>() : session.master.logins) {
            if (l.hash != null && l.hash.equals(req.get("e_hash"))) {
                own = l;
            }
        }
        String to = req.get("e_user");
        if (own == null || to == null) {
            return;
        }
        boolean delivered = false;
        for (Session s : sessions.values()) {
            for (Login l : s.master.logins) {
                if (l.service.equals(own.service) && l.user.equalsIgnoreCase(to) && !"FLN".equals(l.status)) {
                    delivered = true;
                    if (l.blocked.contains(own.user.toLowerCase())) {
                        continue; // blocked: dropped
                    }
                    if (action.equals("send_message")) {
                        send(s, EV_MESSAGE, own.user, l, "text", req.get("e_message"));
                    } else if (action.equals("buzz")) {
                        send(s, EV_NUDGE, own.user, l);
                    } else {
                        send(s, EV_TYPING, own.user, l, "mode", action.equals("leave") ? "off" : req.getOrDefault("e_mode", "on"));
                    }
                }
            }
        }
        if (!delivered && action.equals("send_message")) {
            String line = EV_OFFLINE_MESSAGE + ":" + System.currentTimeMillis() + ":" + own.user + ":" + to + ":network="
                    + own.service + ";text=" + enc(req.get("e_message")) + ";sent=" + System.currentTimeMillis() + ";";
            offline.computeIfAbsent(own.service + "/" + to.toLowerCase(), k -> Collections.synchronizedList(new ArrayList<>())).add(line);
        }
    }

    /**
     * Contact-list actions of a network login towards the contact e_user: its picture (event 14
     * with the address of its master account's picture; none when it has none), an add (the
     * contact gets event 9 now or at its next sign-in), the contact's answer to one (e_add: the
     * asker gets it as a contact, and the answering login the asker), delete (event 4), block and
     * unblock (a blocked contact's messages are dropped).
     */
    private void contacts(String action, Map<String, String> req, Login own) {
        String id = req.get("e_user");
        if (own == null || id == null) {
            return;
        }
        Session mine = sessionOf(own);
        switch (action) {
            case "request_picture":
                for (Master m : accounts.values()) {
                    for (Login l : m.logins) {
                        if (m.picture != null && mine != null && l.service.equals(own.service) && l.user.equalsIgnoreCase(id)) {
                            send(mine, EV_AVATAR, id, own, "url", m.picture);
                            return;
                        }
                    }
                }
                break;
            case "add_contact":
                own.asked.put(id, req.getOrDefault("e_group", ""));
                deliver(true, own.service, id, EV_AUTH_REQUEST, own.user, "name", own.nick);
                break;
            case "accept_contact":
                for (Master m : accounts.values()) {
                    for (Login asker : m.logins) {
                        String group = asker.service.equals(own.service) && asker.user.equalsIgnoreCase(id) ? asker.asked.remove(own.user) : null;
                        if (group != null && "true".equals(req.get("e_add"))) {
                            asker.contacts.put(own.user, group);
                            own.contacts.putIfAbsent(asker.user, "");
                            contact(sessionOf(asker), asker, own);
                            contact(mine, own, asker);
                        }
                    }
                }
                break;
            case "delete_contact":
                if (own.contacts.remove(id) != null && mine != null) {
                    send(mine, EV_CONTACT_REMOVED, id, own);
                }
                break;
            default:
                if (action.equals("block_contact")) {
                    own.blocked.add(id.toLowerCase());
                } else {
                    own.blocked.remove(id.toLowerCase());
                }
        }
    }

    /** Sends event 2 (contact) about a login to a signed-in login that has it as a contact. */
    private void contact(Session session, Login to, Login about) {
        if (session != null && !"FLN".equals(to.status)) {
            send(session, EV_CONTACT, about.user, to, "name", about.user, "group", to.contacts.get(about.user), "status", shown(about),
                    "pmsg", about.pmsg, "blocked", String.valueOf(to.blocked.contains(about.user.toLowerCase())));
        }
    }

    /**
     * Conference actions of a network login in room e_room: an invite (of the comma-separated ids
     * e_user, each getting event 10; the inviter is in the room), an invitee's accept (it joins:
     * event 11 to the others, and to it one for each member already in the room) or decline, and a member's message (13), typing (7), nudge (8) and
     * leave (12), each to the other members.
     */
    private void room(String action, Map<String, String> req, Login own) {
        String id = req.get("e_room");
        if (own == null || id == null) {
            return;
        }
        Map<String, Boolean> room = rooms.computeIfAbsent(own.service + "/" + id, k -> new ConcurrentHashMap<>());
        String me = own.user.toLowerCase();
        if (action.equals("invite_contact")) {
            room.put(me, true);
            for (String user : req.getOrDefault("e_user", "").split(",")) {
                if (user.trim().length() > 0 && !Boolean.TRUE.equals(room.get(user.trim().toLowerCase()))) {
                    room.put(user.trim().toLowerCase(), false);
                    deliver(false, own.service, user.trim(), EV_INVITATION, own.user, "room", id, "text", req.get("e_message"));
                }
            }
            return;
        }
        Boolean joined = room.get(me);
        if (action.equals("decline_invitation")) {
            if (Boolean.FALSE.equals(joined)) {
                room.remove(me);
            }
            return;
        }
        if (joined == null || !joined && !action.equals("accept_invitation")) {
            return; // not invited, or invited and not joined yet
        }
        int event = action.equals("accept_invitation") ? EV_ROOM_JOIN : action.equals("leave_room") ? EV_ROOM_LEAVE
                : action.equals("typing_room") ? EV_TYPING : action.equals("buzz_room") ? EV_NUDGE : EV_ROOM_MESSAGE;
        if (event == EV_ROOM_LEAVE) {
            room.remove(me);
        } else {
            room.put(me, true);
        }
        for (Map.Entry<String, Boolean> member : room.entrySet()) {
            if (member.getValue() && !member.getKey().equals(me)) {
                deliver(false, own.service, member.getKey(), event, own.user, "room", id, "text", req.get("e_message"), "mode", "on");
                if (event == EV_ROOM_JOIN) {
                    deliver(false, own.service, own.user, EV_ROOM_JOIN, member.getKey(), "room", id);
                }
            }
        }
    }

    /**
     * A picture from the sender's network login (e_hash) to the contact e_user, e_data its Base64
     * text of e_length characters: stored, its address goes to the contact as event 15 (kept until
     * the contact signs in).
     */
    private Session sendFile(Map<String, String> req, Map<String, String> res, Session session) {
        Login own = own(session, req);
        String data = req.getOrDefault("e_data", "");
        if (own == null || req.get("e_user") == null) {
            return fail(res, "Not signed in.");
        }
        if (!String.valueOf(data.length()).equals(req.get("e_length"))) {
            return fail(res, "FILE_TRANSFER_SIZE_MISMATCH");
        }
        deliver(true, own.service, req.get("e_user"), EV_FILE, own.user, "url", store(Base64.getDecoder().decode(data)));
        return session;
    }

    /** Keeps a picture under a new name and gives its address. */
    private String store(byte[] bytes) {
        String name = UUID.randomUUID().toString().replace("-", "") + (bytes.length > 0 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
        files.put(name, bytes);
        return "http://127.0.0.1:" + port + "/files/" + name;
    }

    /**
     * Sends an event to the signed-in login "service/user"; when it is not online and keep is
     * set, the event waits until it signs in.
     */
    private void deliver(boolean keep, String service, String user, int id, String from, String... params) {
        Login to = findLogin(service, user);
        if (to != null && !"FLN".equals(to.status)) {
            send(sessionOf(to), id, from, to, params);
        } else if (keep) {
            Session box = new Session("", null);
            send(box, id, from, new Login(service, user, "", false), params);
            offline.computeIfAbsent(service + "/" + user.toLowerCase(), k -> Collections.synchronizedList(new ArrayList<>())).addAll(box.queue);
        }
    }

    private Session sessionOf(Login login) {
        for (Session s : sessions.values()) {
            if (s.master.logins.contains(login)) {
                return s;
            }
        }
        return null;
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
                .append(from).append(':').append(to.user).append(":network=").append(to.service).append(';');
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
