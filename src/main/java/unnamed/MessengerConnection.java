/*
 * Carries every client request to the messaging server and turns each reply into state changes and
 * listener callbacks, over one of two transports: form-encoded HTTP POSTs (mode 1) or a long-lived
 * stream socket carrying semicolon-separated lines (mode 2). The constructor starts a thread that
 * sends a check request to learn the dispatch host and port, then queues a handshake and stays in
 * pollLoop. pollLoop sends the head of outQueue and, when idle, polls over HTTP or pings over the
 * socket. Builder methods only fill a Hashtable of e_ fields and hand it to enqueueRequest, so
 * they never touch the network themselves. Each sent request is also kept in pendingRequests, and
 * handleResponse pairs every reply with the oldest one, so replies must come back in sending
 * order. processBatch decodes server-pushed lines, and a 20-second timer kept in lastActivity,
 * together with recover, re-sends the login hash and a handshake when the server goes quiet.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.ChatThread;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.UiListener;
import com.ralnerex.messenger.UiTheme;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class MessengerConnection implements Runnable {

    /**
     * Requests already written whose replies have not been handled yet. handleResponse always
     * takes the first entry, so this list only lines up with replies while the server answers in
     * the order the requests were sent.
     */
    private MessageQueue pendingRequests;
    /**
     * Reader over the mode 2 socket input. openSocket replaces it and closeStreams shuts it down
     * and nulls it. Its last-read time feeds the staleness checks in writeRequest (10 s) and
     * pollLoop (5 s).
     */
    private StreamReader inputReader;
    private Connection connection;
    private int reconnectAttempts;
    private String updateUrl;
    private UiListener listener;
    private OutputStream outputStream;
    /**
     * Reused by every processBatch call and cleared at its start. The same instance goes to
     * listener.onMessage, so its contents are replaced by the next batch line.
     */
    private Hashtable batchFields;
    private TypingTimer typingTimer;
    /**
     * Set only by a successful master login or create. It enables the HTTP idle polling in
     * pollLoop and the ping that markDisconnected sends.
     */
    private volatile boolean loggedIn;
    /**
     * Once true, enqueueRequest refuses new requests and pollLoop returns as soon as outQueue is
     * empty. setStopped and the end of onConnectResult set it, and nothing in this class clears
     * it.
     */
    private volatile boolean closed;
    private HttpConnection httpConnection;
    /**
     * Requests waiting to be sent. Its monitor also guards serverHost and serverPort, and it is
     * the wait/notify object between the threads that enqueue and the connection thread that
     * sends.
     */
    private MessageQueue outQueue;
    private ProgressBar uploadProgress;
    private String deviceId;
    private String operatorName;
    /**
     * Server time token sent back as e_time. An empty string means none is known yet.
     * handleResponse fills it only while it is empty, while processBatch overwrites it on every
     * line.
     */
    private String serverTime;
    private String serverHost;
    private String serverPort;
    /**
     * 1 selects the HTTP POST transport and 2 the persistent socket. Every branch in this class
     * tests exactly these two values.
     */
    private int transportMode;
    private String userAgent;
    /**
     * Set by cancelUpload on a caller thread and read by writeChunked between chunks on the
     * connection thread, hence volatile. writeChunked clears it when it ends.
     */
    private volatile boolean abortRequested;
    private boolean reconnectShown;
    private String cookie;
    /**
     * -1 means no request is being timed. Any other value is the time a timed request was written,
     * and pollLoop starts recovery when it is more than 20 s old while the reader is quiet.
     */
    private long lastActivity;
    private volatile boolean socketOpen;
    private volatile boolean finished;
    private static String cachedValue;
    private boolean paused;
    /**
     * Milliseconds pollLoop waits between idle HTTP polls. Any non-poll request, every batch line
     * and sendPending reset it to 2000, and each empty wait adds 5000 while it is below 40000:
     * 2000, 7000, …, 37000, 42000, then it stays at 42000.
     */
    private int retryDelay;
    private AppState appState;
    /**
     * Master user name, password and network, with loginHash below, are kept statically and
     * written under this lock; recover builds its recover request from them.
     */
    private static String userName;
    private static String password;
    private static String networkName;
    private static String loginHash;
    private Random random;
    private StreamReader responseReader;

    /**
     * Raw response text that sendRequest parses headers from when
     * ConnectionSettings.connectionType is 3.
     */
    public static String lastResponse;
    SocketConnection socket;
    String rawRequest;

    /**
     * The two base URLs are built once per class load: the HTTP one from getServerAddress(false)
     * and the socket one from getServerAddress(true). run uses them only for the initial check
     * request.
     */
    private static final AppConfig hostConfig = AppConfig.getInstance();
    private static final String httpUrl;
    private static final String socketUrl;

    static {
        cachedValue = null;
        httpUrl = "http://" + hostConfig.getServerAddress(false);
        socketUrl = "socket://" + hostConfig.getServerAddress(true);
    }

    /**
     * Opens no connection itself. It only sets up state and reads device, operator and user agent
     * settings, and the network work starts on the thread launched at the end.
     */
    public MessengerConnection(int transportMode, UiListener listener) {
        this.socketOpen = false;
        this.closed = false;
        this.batchFields = new Hashtable();
        this.loggedIn = false;
        this.lastActivity = -1L;
        this.reconnectAttempts = 0;
        this.transportMode = transportMode;
        this.listener = listener;
        this.appState = AppState.getInstance();
        this.outQueue = new MessageQueue();
        this.pendingRequests = new MessageQueue();
        UiTheme ui = UiTheme.getInstance();
        this.deviceId = ui.getSetting("device");
        this.operatorName = ui.getSetting("operator");
        this.userAgent = AppMIDlet.getInstance().getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        this.random = new Random();
        this.serverTime = "";
        // Started as the last statement, so run sees every field above already assigned. From here
        // the connection thread owns the network, and callers only talk to it through outQueue.
        new Thread(this).start();
    }

    /**
     * Mode 1 sender. It form-encodes params and POSTs them over an HttpConnection, or as a
     * hand-written HTTP request over a raw socket when connectionType is 3. It returns true only
     * when the reply carries an e_result header, in which case handleResponse has already run on
     * this thread. An I/O or security failure, or a reply without e_result, returns false.
     * Whatever the outcome, the finally block closes every stream and connection it opened.
     */
    private boolean sendRequest(Hashtable params, String url) {
        // Every request other than poll resets the idle poll delay to 2 s, so follow-up polls come
        // quickly after real traffic. params must hold an e_action string; a missing one throws a
        // NullPointerException here.
        if (params != null && !((String) params.get("e_action")).equals("poll")) {
            this.retryDelay = 2000;
        }
        Hashtable headers = new Hashtable();
        this.listener.onRequestStart();
        DebugConsole.log("-> " + params.get("e_action")); // the action only: never a password, hash or data
        if (this.serverTime != null && !this.serverTime.equals("")) {
            params.put("e_time", this.serverTime);
        }
        String cookieName = null;
        String cookieValue = null;
        // The cookie is stored as name=value and split at the first '='. It goes both into the
        // form body with a lower-cased name and into the URL path. Example: "SID=abc" adds the
        // field sid=abc and the URL suffix ";sid=abc".
        if (this.cookie != null) {
            int eq = this.cookie.indexOf("=");
            if (eq != -1) {
                cookieName = this.cookie.substring(0, eq);
                cookieValue = this.cookie.substring(eq + 1);
                params.put(cookieName.toLowerCase(), cookieValue);
            }
        }
        StringBuffer body = new StringBuffer();
        boolean first = true;
        boolean isFileTransfer = false;
        boolean isPictureUpload = false;
        Enumeration keys = params.keys();
        while (keys.hasMoreElements()) {
            if (!first) {
                body.append('&');
            } else {
                first = false;
            }
            String key = (String) keys.nextElement();
            String strValue = null;
            Object value = params.get(key);
            // Upload values arrive as UploadContent holding already-encoded text. The holder is
            // released right after its string is taken, and a collection is requested so the large
            // body can be built in freed memory.
            if (value instanceof UploadContent) {
                UploadContent uc = (UploadContent) value;
                strValue = (String) uc.getContent();
                uc.release();
                System.gc();
            } else {
                strValue = (String) value;
            }
            // These flags test values, not keys, so they fire when any field (in practice
            // e_action) equals send_file or set_picture. They select the dispatcher priority and
            // the chunked write below.
            if (strValue.equals("send_file")) {
                isFileTransfer = true;
            }
            if (strValue.equals("set_picture")) {
                isPictureUpload = true;
            }
            // Pairs are joined with '&' in Hashtable enumeration order, which is unspecified, so
            // the server must not depend on field order.
            body.append(key).append('=').append(urlEncode(strValue));
        }
        // urlEncode leaves only ASCII characters, so the default-charset bytes match the
        // characters one to one, and Content-Length below is the exact body size.
        byte[] bodyBytes = body.toString().getBytes();
        Dispatcher dispatcher = Dispatcher.getInstance();
        Thread currentThread = Thread.currentThread();
        OutputStream os = null;
        try {
            // acquire and the matching release in finally bracket the whole exchange for this
            // thread, with checkpoint called after each stage: connect, headers, body, response.
            dispatcher.acquire(currentThread, null);
            if (isPictureUpload || isFileTransfer) {
                dispatcher.setPriority(10);
            }
            // The random cnt query value gives every request URL a fresh value, even when the same
            // action is posted twice.
            long nonce = this.random.nextLong();
            // With no cookie this is empty. Otherwise it is ";name=value", placed between the path
            // and the query string.
            String cookieHeader = this.cookie == null ? "" : ";" + cookieName.toLowerCase() + "=" + cookieValue;
            if (ConnectionSettings.connectionType == 3) {
                // Raw socket mode: the HTTP request is written by hand
                this.socket = (SocketConnection) Connector.open("socket://" + ConnectionSettings.hostNames[ConnectionSettings.hostIndex]);
                this.socket.setSocketOption(SocketConnection.DELAY, 1);
                String fullUrl = buildProxyUrl(url + cookieHeader + "?cnt=" + nonce);
                String proxyUrl = buildProxyUrl(ConnectionSettings.resolveProxy(fullUrl, 1));
                String proxyAuth = ConnectionSettings.resolveProxy(null, 2);
                String authHeader = "";
                if (proxyAuth != "") {
                    authHeader = "\r\nProxy-Authorization: " + proxyAuth;
                }
                // Hand-built HTTP/1.0 request with Connection: close. The header block ends with
                // the blank line, and the body, counted by Content-Length, is written after it on
                // the same stream.
                this.rawRequest = "POST " + fullUrl
                        + " HTTP/1.0\r\nHost: " + proxyUrl + authHeader
                        + "" + "\r\nX-Online-Host:" + proxyUrl
                        + "\r\nProxy-Connection: close"
                        + "\r\nConnection: close" + "\r\nContent-Type: application/x-www-form-urlencoded; charset=UTF-8\r\nCache-Control: no-store, no-cache, no-transform" + "\r\nContent-Length: " + bodyBytes.length + "\r\n\r\n";
            } else {
                this.httpConnection = (HttpConnection) Connector.open(
                        buildProxyUrl(url + cookieHeader + "?cnt=" + nonce), Connector.READ_WRITE, true);
                this.httpConnection.setRequestMethod("POST");
                this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                this.httpConnection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
                this.httpConnection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
                // Every request property, proxy settings included, is set here, before
                // openInputStream moves the HttpConnection out of its setup state, after which
                // headers can no longer be added.
                ConnectionSettings.applyProxy(this.httpConnection);
            }
            dispatcher.checkpoint(currentThread);
            if (ConnectionSettings.connectionType == 3) {
                // On the raw socket the header text is written and flushed first, and the body
                // then follows on the same output stream.
                os = this.socket.openOutputStream();
                os.write(this.rawRequest.getBytes());
                os.flush();
            } else {
                os = this.httpConnection.openOutputStream();
            }
            dispatcher.checkpoint(currentThread);
            ProgressBar pb;
            // uploadProgress is read under this lock because sendFile sets it from another thread.
            synchronized (this) {
                pb = this.uploadProgress;
            }
            // Only a file transfer with a progress bar is written in ten chunks. terminateField is
            // false because an HTTP body has no ';' separators to close.
            if (isFileTransfer && pb != null) {
                writeChunked(bodyBytes, os, false);
            } else {
                os.write(bodyBytes);
            }
            dispatcher.checkpoint(currentThread);
            if (ConnectionSettings.connectionType == 3) {
                os.flush();
                this.responseReader = new StreamReader(this.socket.openInputStream(), this, null);
                this.responseReader.setActive(false);
            } else {
                this.responseReader = new StreamReader(this.httpConnection.openInputStream(), this, this.httpConnection);
            }
            // The response reader stays active only for retrieve_file and get_contacts.
            // handleResponse later asks it for the retrieve_file body in mode 1.
            if (!((String) params.get("e_action")).equals("retrieve_file")
                    && !((String) params.get("e_action")).equals("get_contacts")) {
                this.responseReader.setActive(false);
            }
            dispatcher.checkpoint(currentThread);
            int headerIndex = 0;
            String headerKeyFromConn = null;
            // Header collection. For an HttpConnection, keys are read by index until
            // getHeaderFieldKey returns null, with names lower-cased. For the raw socket,
            // lastResponse is parsed instead. A reply without e_result ends the loop and the call
            // returns false.
            while (true) {
                if (ConnectionSettings.connectionType == 3) {
                    parseHeaders(lastResponse, headers);
                } else {
                    headerKeyFromConn = this.httpConnection.getHeaderFieldKey(headerIndex);
                    if (headerKeyFromConn != null) {
                        String headerName = headerKeyFromConn.toLowerCase();
                        headers.put(headerName, this.httpConnection.getHeaderField(headerIndex++));
                        continue;
                    }
                }
                if (headers.get("e_result") == null) {
                    break;
                }
                // Pushed just before handleResponse, which pops the first entry. In mode 1 only
                // this line adds to pendingRequests, so the entry popped is this same request.
                this.pendingRequests.add(params);
                handleResponse(headers);
                return true;
            }
            return false;
        } catch (IOException ioe) {
            return false;
        } catch (SecurityException se) {
            return false;
        } finally {
            // The response reader is dropped first, and then both kinds of connection are closed
            // and nulled, so the next call starts from nothing whatever happened above.
            dispatcher.release(currentThread);
            this.responseReader = null;
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                } catch (IOException ignored) {
                }
                this.httpConnection = null;
            }
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException ignored) {
                }
                this.socket = null;
            }
        }
    }

    /**
     * Mode 2 sender. It writes params as key=value; pairs followed by one newline on the open
     * socket. It returns false without recording anything when the socket is closed, and removes
     * the request from pendingRequests again when a write fails.
     */
    private boolean writeRequest(Hashtable params) {
        this.listener.onRequestStart();
        DebugConsole.log("-> " + params.get("e_action")); // the action only: never a password, hash or data
        // The reader counts as stale when there is none or it has read nothing for more than 10 s.
        boolean readerStale = this.inputReader == null
                || (System.currentTimeMillis() - this.inputReader.getLastRead()) > 10000L;
        // Starts the recovery timer only when none is running and the reader is quiet. The listed
        // actions never start it. Example: send_message with lastActivity -1 and 12 s since the
        // last read sets lastActivity to now, and pollLoop recovers if 20 s pass without an OK
        // reply while the reader stays silent for 5 s.
        if (getLastActivity() == -1L && readerStale
                && !params.get("e_action").equals("ea_login")
                && !params.get("e_action").equals("get_contacts")
                && !params.get("e_action").equals("ea_get_profile")
                && !params.get("e_action").equals("logout")
                && !params.get("e_action").equals("check")
                && !params.get("e_action").equals("ea_availability")
                && !params.get("e_action").equals("send_file")
                && !params.get("e_action").equals("set_picture")
                && !params.get("e_action").equals("ea_create")) {
            setLastActivity(System.currentTimeMillis());
        }
        if (!this.socketOpen) {
            return false;
        }
        // Recorded before writing so a reply that arrives while the rest is still being written is
        // matched to it; on failure it is removed again with removeLast.
        this.pendingRequests.add(params);
        try {
            if (this.serverTime != null && !this.serverTime.equals("")) {
                params.put("e_time", this.serverTime);
            }
            if (this.cookie != null) {
                // In socket mode the cookie travels as an ordinary Cookie field of the request
                // line, not as an HTTP header.
                params.put("Cookie", this.cookie);
            }
            ProgressBar pb;
            synchronized (this) {
                pb = this.uploadProgress;
            }
            Enumeration keys = params.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = null;
                Object raw = params.get(key);
                if (raw instanceof UploadContent) {
                    UploadContent content = (UploadContent) raw;
                    value = (String) content.getContent();
                    content.release();
                    System.gc();
                } else {
                    value = (String) raw;
                }
                // With a progress bar set, the e_data field is written through writeChunked with
                // terminateField true, which appends the closing ';' itself and drives the bar
                // from 10 to 100.
                if (pb != null && key.equals("e_data")) {
                    System.gc();
                    String payload = key + "=" + urlEncode(value);
                    byte[] payloadBytes = payload.getBytes();
                    System.gc();
                    writeChunked(payloadBytes, this.outputStream, true);
                } else {
                    // Every field ends with ';' and the request ends with the newline below.
                    // Example: {e_action=ping} goes out as "e_action=ping;\n".
                    this.outputStream.write((key + "=" + urlEncode(value) + ";").getBytes());
                }
            }
            this.outputStream.write("\n".getBytes());
            this.outputStream.flush();
            return true;
        } catch (IOException ioe) {
            // removeLast drops the entry added above, so a request that failed to write is never
            // matched with a reply.
            this.pendingRequests.removeLast();
            return false;
        }
    }

    /**
     * Writes data in ten parts, the last one taking the remainder. Example: 25 bytes gives a
     * chunkSize of 2, nine chunks of 2 bytes, then 25 − 18 = 7 bytes. Data under 10 bytes goes
     * entirely in the last chunk. It needs uploadProgress set, reports 10·(i+1) percent after each
     * chunk, and clears the bar and the abort flag at the end.
     */
    private void writeChunked(byte[] data, OutputStream os, boolean terminateField)
            throws IOException {
        int chunkSize = data.length / 10;
        for (int i = 0; i < 10; i++) {
            int writeLen = i == 9 ? data.length - chunkSize * 9 : chunkSize;
            // Abort is honoured only on the socket path (terminateField true) and only before
            // chunks 2 to 10. The bar is cancelled and the loop stops, but the closing ';' below
            // is still written.
            if (this.abortRequested && terminateField && i > 0) {
                this.uploadProgress.cancel();
                break;
            }
            os.write(data, i * chunkSize, writeLen);
            if (ConnectionSettings.connectionType == 3) {
                os.flush();
            }
            this.uploadProgress.setProgress(10 * (i + 1));
            // In mode 1, dispatcher acquire is called again after every chunk with the current
            // HttpConnection.
            if (this.transportMode == 1) {
                Dispatcher disp = Dispatcher.getInstance();
                disp.acquire(Thread.currentThread(), this.httpConnection);
            }
        }
        if (terminateField) {
            os.write(";".getBytes());
        }
        if (ConnectionSettings.connectionType == 3) {
            os.flush();
        }
        // The bar is completed unless a socket upload was aborted, where cancel above has already
        // been called.
        if (!this.abortRequested || !terminateField) {
            this.uploadProgress.complete();
        }
        // Both are reset so the next upload starts without a stale abort; a later sendFile must
        // supply a new bar.
        this.abortRequested = false;
        this.uploadProgress = null;
    }

    /**
     * Clears socketOpen under this lock, so the next writeRequest returns false and pollLoop runs
     * recover. sendPing only queues in mode 2, so in mode 1 this merely clears the flag.
     */
    public final void markDisconnected() {
        synchronized (this) {
            this.socketOpen = false;
        }
        // a ping now finds the socket closed and starts the recovery, which tells the user
        if (this.loggedIn) {
            sendPing();
        }
    }

    /**
     * Replaces the socket connection: the old streams are closed, the recovery timer reset, and a
     * new stream connection opened at the proxy-built URL with reader and output stream.
     * socketOpen becomes true only when all three steps succeed; any failure leaves it false so
     * the next write fails.
     */
    private void openSocket(String url) {
        try {
            String fullUrl = buildProxyUrl(url);
            closeStreams();
            // Resetting the timer keeps a request sent on the old socket from triggering a second
            // recovery against the new one.
            setLastActivity(-1L);
            try {
                this.connection = Connector.open(fullUrl);
                this.inputReader = new StreamReader(
                        ((StreamConnection) this.connection).openInputStream(), this, null);
                this.inputReader.setActive(true);
                this.outputStream = ((StreamConnection) this.connection).openOutputStream();
            } catch (IOException ioe) {
                this.socketOpen = false;
                return;
            } catch (SecurityException se) {
                this.socketOpen = false;
                return;
            }
            this.socketOpen = true;
        } catch (Exception e) {
            this.socketOpen = false;
            DebugConsole.log(e.toString());
        }
    }

    /**
     * Pops the oldest pending request and dispatches on its e_action, then stores any Set-Cookie
     * value and the first e_time seen. It runs on the thread that read the reply, which in mode 1
     * is the connection thread inside sendRequest. response must hold e_result, and the popped
     * request must hold e_action.
     */
    public final void handleResponse(Hashtable response) {
        Hashtable request = (Hashtable) this.pendingRequests.removeFirst();
        DebugConsole.log("<- " + request.get("e_action") + " " + response.get("e_result") + (response.get("e_error") == null ? "" : ": " + response.get("e_error")));
        // Any OK reply, and any reply at all to recover, stops the recovery timer started in
        // writeRequest.
        if (response.get("e_result").equals("OK") || request.get("e_action").equals("recover")) {
            setLastActivity(-1L);
        }
        if (request.get("e_action").equals("ea_login") || request.get("e_action").equals("ea_create")) {
            AppSettings settings = this.appState.getSettings();
            // The phone uuid from the server is stored only when none is saved yet, and then
            // persisted at once.
            if (settings.getUuid() == null) {
                String uuid = (String) response.get("e_phone_uuid");
                if (uuid != null) {
                    settings.setUuid(uuid);
                    settings.saveSettings();
                }
            }
            this.appState.setBusy(false);
            if (response.get("e_result").equals("OK")) {
                this.loggedIn = true;
                synchronized (this) {
                    loginHash = (String) response.get("e_hash");
                }
            }
            // Master logins carry e_network MASTER. Any other value is a network login, whose
            // failure is reported against the account found by e_user and network type.
            if (request.get("e_network").equals("MASTER")) {
                if (response.get("e_result").equals("OK")) {
                    if (response.containsKey("e_hash")) {
                        this.listener.onLoginHash((String) response.get("e_hash"));
                    }
                    this.appState.getBanner().setShowAds(!"true".equals((String) response.get("e_paid")));
                } else {
                    setLastActivity(-1L);
                    String errorCode = (String) response.get("e_error");
                    boolean handled = false;
                    if (request.get("e_action").equals("ea_login")) {
                        // Retry once with the first letter of the password in lower case
                        Credentials creds = this.appState.getCredentials();
                        // Example: a rejected "Secret1" becomes "secret1" and a new ea_login is
                        // queued. A second rejection finds a lower-case first letter and falls
                        // through to the failure report, so there is at most one retry. Auto-login
                        // is kept on only when a retry was queued.
                        StringBuffer passwordBuf = new StringBuffer(creds.getPassword());
                        if (passwordBuf.length() > 0 && Character.isUpperCase(passwordBuf.charAt(0))) {
                            passwordBuf.setCharAt(0, Character.toLowerCase(passwordBuf.charAt(0)));
                            creds.setPassword(passwordBuf.toString());
                            buildLoginRequest(creds);
                            this.appState.getSettings().saveSettings();
                            handled = true;
                        }
                        creds.setAutoLogin(handled);
                    } else if (request.get("e_action").equals("ea_create")) {
                        this.listener.onCreateResult("KO_" + errorCode);
                    }
                    // Login or create failure is reported only when no retry was queued, to keep
                    // the user from seeing an error for an attempt that is still running.
                    if (!handled) {
                        this.listener.onLoginFailed();
                        this.listener.showError(errorCode, true);
                    }
                }
            } else {
                NetworkType nt = NetworkType.fromName((String) request.get("e_network"));
                Account account = this.appState.findAccount((String) request.get("e_user"), nt);
                if (!response.get("e_result").equals("OK")) {
                    this.listener.onNetworkLoginResult(account, false);
                }
            }
        } else if (request.get("e_action").equals("check")) {
            // Host and port are stored and waiters woken under the outQueue monitor, which ends
            // the 20 s wait in run. A non-OK reply wakes it too, and a missing e_server then
            // leaves serverHost null, which run treats as failure.
            synchronized (this.outQueue) {
                this.serverHost = (String) response.get("e_server");
                this.serverPort = (String) response.get("e_port");
                this.outQueue.notifyAll();
            }
            if (response.get("e_result").equals("OK")) {
                String clientStatus = (String) response.get("e_status");
                String message = (String) response.get("e_error");
                boolean updateAvailable = "true".equals((String) response.get("e_updateavailable"));
                this.appState.setUpdateAvailable(updateAvailable);
                synchronized (this) {
                    this.updateUrl = (String) response.get("e_update");
                }
                // Status "1" shows the optional message with false as the second argument, and
                // status "2" shows it with true, the same flag the login failure path passes.
                if (clientStatus.equals("1")) {
                    if (message != null) {
                        this.listener.showError(message, false);
                    }
                } else if (clientStatus.equals("2")) {
                    this.listener.showError(message, true);
                }
            }
        } else if (request.get("e_action").equals("recover")) {
            if (!response.get("e_result").equals("OK")) {
                this.listener.onRecoverFailed();
            }
        } else if (request.get("e_action").equals("poll")) {
            if (!response.get("e_result").equals("OK")) {
                String message = (String) response.get("e_error");
                this.listener.showError(message, true);
            }
        } else if (request.get("e_action").equals("ea_availability")) {
            // The listener gets null when the name is available, otherwise the server error text,
            // or "-" when there is none.
            if (response.get("e_result").equals("OK") && response.get("e_available").equals("yes")) {
                this.listener.onAvailabilityResult(null);
            } else {
                String message = (String) response.get("e_error");
                if (message == null) {
                    message = "-";
                }
                this.listener.onAvailabilityResult(message);
                setLastActivity(-1L);
            }
        } else if (request.get("e_action").equals("proxy")) {
            // An OK proxy reply announces e_length raw bytes to follow on the socket. The reader
            // is told to read that many and is handed a map with url and command so the bytes can
            // be matched to this request.
            if (response.get("e_result").equals("OK")) {
                int len = Integer.parseInt((String) response.get("e_length"));
                String url = (String) request.get("e_url");
                Hashtable pending = new Hashtable();
                pending.put("url", url);
                pending.put("command", "proxy");
                this.inputReader.request(len, pending);
            } else {
                setLastActivity(-1L);
            }
        } else {
            if (request.get("e_action").equals("retrieve_file")) {
                if (response.get("e_result").equals("OK")) {
                    String url = (String) request.get("e_url");
                    Hashtable pending = new Hashtable();
                    pending.put("url", url);
                    pending.put("command", "retrieve_file");
                    int len;
                    // Mode 1 reads the body length from the HTTP content-length header through the
                    // response reader, and mode 2 reads it from e_length through the socket
                    // reader.
                    if (this.transportMode == 1) {
                        len = Integer.parseInt((String) response.get("content-length"));
                        this.responseReader.request(len, pending);
                        this.responseReader.setActive(false);
                    } else {
                        len = Integer.parseInt((String) response.get("e_length"));
                        this.inputReader.request(len, pending);
                    }
                } else {
                    setLastActivity(-1L);
                    UiTheme ui = UiTheme.getInstance();
                    String msg = ui.getString("%TXT_REC_FAILED%") + ": "
                            + (String) response.get("e_error");
                    this.listener.showError(msg, false);
                    Hashtable errorInfo = new Hashtable();
                    errorInfo.put("url", (String) request.get("e_url"));
                    this.listener.onRetrieveFailed(errorInfo);
                }
            } else if (request.get("e_action").equals("get_banner")) {
                // Banner results are applied only when ConnectionSettings.hostNames[1] parses to
                // 1; otherwise the reply is ignored.
                if (Integer.parseInt(ConnectionSettings.hostNames[1]) == 1) {
                    if (response.get("e_result").equals("OK")) {
                        String timeoutStr = (String) response.get("e_timeout");
                        String bannerId = (String) response.get("e_banner_id");
                        this.appState.getBanner().setTimeout(Integer.parseInt(timeoutStr));
                        this.appState.getBanner().setBannerId(bannerId);
                    } else {
                        this.appState.getBanner().setBannerId(null);
                        setLastActivity(-1L);
                    }
                }
            } else if (request.get("e_action").equals("send_file")) {
                if (response.get("e_result").equals("OK")) {
                    this.listener.onFileSent();
                } else {
                    setLastActivity(-1L);
                    UiTheme ui = UiTheme.getInstance();
                    String errCode = (String) response.get("e_error");
                    // A size mismatch has its own callback, while every other send error becomes a
                    // localized failure message.
                    if (!"FILE_TRANSFER_SIZE_MISMATCH".equals(errCode)) {
                        String msg = ui.getString("%TXT_SEND_FAILED%") + ": " + errCode;
                        this.listener.onFileSendFailed(msg);
                    } else {
                        this.listener.onFileSizeMismatch();
                    }
                }
            } else if (request.get("e_action").equals("add_contact")) {
                if (!response.get("e_result").equals("OK")) {
                    setLastActivity(-1L);
                    String errMsg = (String) response.get("e_error");
                    this.listener.onAddContactFailed(errMsg);
                }
            } else if (request.get("e_action").equals("request_survey")) {
                if (response.get("e_result").equals("OK")) {
                    boolean shouldShow = "true".equals((String) response.get("e_enabled"));
                    if (shouldShow) {
                        String surveyUrl = (String) response.get("e_url");
                        String surveyName = (String) response.get("e_name");
                        this.appState.showSurvey(surveyUrl, surveyName);
                    }
                } else {
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("request_dyk")) {
                if (response.get("e_result").equals("OK")) {
                    String dykText = (String) response.get("e_dyk");
                    this.listener.showDidYouKnow(dykText);
                } else {
                    setLastActivity(-1L);
                }
            } else if (request.get("e_action").equals("network_support")) {
                if (response.get("e_result").equals("OK")) {
                    String supported = (String) response.get("e_networks");
                    this.listener.onNetworksReceived(supported);
                } else {
                    this.listener.onNetworksReceived(null);
                    setLastActivity(-1L);
                }
            }
        }

        // Only the name=value part before the first ';' is kept. Example: "SID=abc; Path=/" stores
        // "SID=abc", which both senders then send back.
        String setCookie = (String) response.get("set-cookie");
        if (setCookie != null) {
            int semi = setCookie.indexOf(';');
            if (semi >= 0) {
                setCookie = setCookie.substring(0, semi);
            }
            synchronized (this) {
                this.cookie = setCookie;
            }
        }

        // e_time is taken only while no server time is known. After that only processBatch changes
        // it.
        synchronized (this) {
            String time = (String) response.get("e_time");
            if (time != null && this.serverTime.equals("")) {
                this.serverTime = time;
            }
        }
    }

    /**
     * Hands bytes the reader collected to the listener, together with the url and command map
     * built in handleResponse.
     */
    public final void deliverBinary(byte[] data, Hashtable request) {
        this.listener.onBinaryData(data, request);
    }

    /**
     * Connection thread entry. It sends a check request with build, device, operator and, unless
     * anonymous, the user. Mode 1 posts it synchronously. Mode 2 opens a bootstrap socket, writes
     * the request and waits for handleResponse to fill serverHost. Then onConnectResult runs for
     * the rest of the thread's life.
     */
    public final void run() {
        boolean connected = false;
        Hashtable params = new Hashtable();
        params.put("e_action", "check");
        params.put("e_version", "J2ME2");
        params.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_device", this.deviceId);
        params.put("e_operator", this.operatorName);
        if (this.appState.getCredentials() != null && !this.appState.isAnonymous()) {
            params.put("e_user", this.appState.getCredentials().getUser());
        }
        params.put("e_network", "MSN");
        if (this.transportMode == 1) {
            try {
                connected = sendRequest(params, httpUrl);
            } catch (RequestFailedException rfe) {
                connected = false;
            }
        } else {
            openSocket(socketUrl);
            boolean ok = writeRequest(params);
            if (ok) {
                long startTime = System.currentTimeMillis();
                long elapsed = 0L;
                long timeout = 20000L;
                synchronized (this.outQueue) {
                    // Waits again after spurious or unrelated wake-ups until closed, a host is
                    // known, or the 20 s are within 500 ms of running out. Example: a wake-up at 8
                    // s gives elapsed 8000, and the next wait lasts the remaining 12000 ms.
                    while (!this.closed && this.serverHost == null && elapsed < timeout - 500) {
                        try {
                            this.outQueue.wait(timeout - elapsed);
                        } catch (InterruptedException ignored) {
                        }
                        elapsed = System.currentTimeMillis() - startTime;
                    }
                    if (this.serverHost == null) {
                        ok = false;
                    }
                }
                connected = ok;
            }
            // The bootstrap socket is closed here; onConnectResult opens a new one to the host and
            // port the check reply named.
            closeStreams();
        }
        onConnectResult(connected);
    }

    /**
     * Counts a reconnect attempt and runs onConnectResult on the calling thread with the stored
     * host and port, so the call blocks in pollLoop until the connection closes. While the count
     * is above zero, enqueueRequest shows the reconnecting notice.
     */
    public final void reconnect() {
        setReconnectAttempts(getReconnectAttempts() + 1);
        this.retryDelay = 2000;
        onConnectResult(true);
    }

    /**
     * On success it builds the socket and dispatch URLs from the check reply, opens the socket in
     * mode 2, queues a handshake and stays in pollLoop. When that returns, or when connecting
     * failed, it closes the streams, marks the connection finished and reports the failure kind
     * unless the connection was closed by request. A RequestFailedException returns at once and
     * leaves finished and closed as they were.
     */
    private void onConnectResult(boolean success) {
        boolean failed = false;
        boolean httpFailed = false;

        if (success) {
            String socketUrlStr = null;
            String httpUrlStr = null;

            synchronized (this.outQueue) {
                // Host and port are read under the same monitor that handleResponse writes them
                // under.
                socketUrlStr = "socket://" + this.serverHost + ":" + this.serverPort;
                httpUrlStr = "http://" + this.serverHost + "/dispatch";
            }

            if (this.transportMode == 2 && !this.closed) {
                openSocket(socketUrlStr);
            }

            try {
                enqueueRequest(handshake("2.7"));
                pollLoop(httpUrlStr, socketUrlStr);
            } catch (RequestFailedException rfe) {
                return;
            }
        } else if (this.transportMode == 2) {
            failed = true;
        } else if (this.transportMode == 1) {
            httpFailed = true;
        }

        closeStreams();
        this.finished = true;

        if (failed && !this.closed) {
            this.listener.onSocketConnectFailed();
        } else if (httpFailed && !this.closed) {
            this.listener.onHttpConnectFailed();
        }
        this.closed = true;
    }

    /**
     * Runs until closed and the queue is drained. Each pass may queue a poll, queue a ping after
     * 60 s of empty queue, or start recovery in mode 2, then takes the queue head or waits. The
     * head is only peeked and is removed after a successful send, so a failed request stays first
     * and is retried after recovery.
     */
    private void pollLoop(String dispatchUrl, String srvUrl) {
        boolean shouldPoll = false;
        long lastPingTime = System.currentTimeMillis();

        while (!this.closed || !this.outQueue.isEmpty()) {
            Hashtable request = null;

            if (shouldPoll) {
                Hashtable pollReq = new Hashtable();
                pollReq.put("e_action", "poll");
                pollReq.put("e_format", "EMF");
                pollReq.put("e_timeout", "5000");
                // The poll echoes the known server time, or "0" before any time has arrived, and
                // asks the server to hold the request for 5000 ms.
                pollReq.put("e_time", this.serverTime != null && !this.serverTime.equals("") ? this.serverTime : "0");
                enqueueRequest(pollReq);
                shouldPoll = false;
            }

            long now = System.currentTimeMillis();
            if (now - lastPingTime >= 60000L && this.outQueue.isEmpty()) {
                sendPing();
                lastPingTime = now;
            }

            if (this.transportMode == 2) {
                long lastActivity = getLastActivity();
                boolean readerStale = this.inputReader == null
                        || (System.currentTimeMillis() - this.inputReader.getLastRead()) > 5000L;
                // Recovery needs a running timer older than 20 s and a reader silent for more than
                // 5 s. Example: lastActivity 100000, now 121000, last read at 115000 gives 21000 >
                // 20000 and 6000 > 5000, so recovery runs.
                boolean shouldRecover = lastActivity != -1L && now - lastActivity > 20000L && readerStale;
                if (shouldRecover) {
                    recover(srvUrl);
                    // Requests still unanswered on the old socket are queued again at the tail,
                    // behind the handshake and recover that recover put in front.
                    while (!this.pendingRequests.isEmpty()) {
                        enqueueRequest((Hashtable) this.pendingRequests.removeFirst());
                    }
                }
            }

            synchronized (this.outQueue) {
                if (this.closed && this.outQueue.isEmpty()) {
                    return;
                }

                // peek, not remove: the request stays queued until it has actually gone out.
                if (this.outQueue.size() > 0) {
                    request = (Hashtable) this.outQueue.peek();
                } else if (this.transportMode == 1 && this.loggedIn) {
                    try {
                        this.outQueue.wait(this.retryDelay);
                    } catch (InterruptedException ignored) {
                    }
                    if (this.retryDelay < 40000) {
                        this.retryDelay += 5000;
                    }
                    request = null;
                    shouldPoll = true;
                } else {
                    request = null;
                    try {
                        this.outQueue.wait(20000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // While paused nothing is sent and the queue keeps its order; sendPending clears the
            // pause and wakes the thread.
            if (isPaused()) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ignored) {
                }
            } else if (request != null) {
                boolean sent;
                if (this.transportMode == 1) {
                    sent = sendRequest(request, dispatchUrl);
                } else {
                    sent = writeRequest(request);
                }
                if (sent) {
                    synchronized (this.outQueue) {
                        // Checked because clearQueue or setStopped may have emptied the queue
                        // while the request was being sent.
                        if (!this.outQueue.isEmpty()) {
                            this.outQueue.removeFirst();
                        }
                    }
                    // The first successful send after reconnect attempts resets the count, and
                    // reports reconnection only if the reconnecting notice was shown.
                    if (getReconnectAttempts() > 0) {
                        if (this.reconnectShown) {
                            this.listener.onReconnected();
                            this.reconnectShown = false;
                        }
                        setReconnectAttempts(0);
                    }
                } else {
                    // A failed send triggers recovery, and the pending list is emptied since those
                    // requests were written on the connection being replaced. The failed request
                    // is still first in outQueue.
                    recover(srvUrl);
                    this.pendingRequests.clear();
                }
            }
        }
    }

    /**
     * Does nothing once closed. With a login hash it counts an attempt, queues handshake and
     * recover on the first attempt only, and reopens the socket (mode 2) or resets the poll delay
     * (mode 1) on every attempt. It then sleeps 7 s in every case, which spaces repeated attempts
     * on the connection thread.
     */
    private void recover(String url) {
        if (this.closed) {
            return;
        }

        if (loginHash != null) {
            setReconnectAttempts(getReconnectAttempts() + 1);
            if (getReconnectAttempts() == 1) {
                Hashtable recoverReq = new Hashtable();
                synchronized (this) {
                    recoverReq.put("e_action", "recover");
                    recoverReq.put("e_hash", loginHash);
                    recoverReq.put("e_network", networkName);
                    recoverReq.put("e_time", this.serverTime);
                    recoverReq.put("e_user", userName);
                    recoverReq.put("e_password", password);
                }
                this.outQueue.addFirst(recoverReq);
                // Two addFirst calls leave the handshake first, the recover request second, and
                // earlier requests after them.
                this.outQueue.addFirst(handshake("2.7"));
                // told at once: while idle only polls and pings go out, and they do not tell it
                this.listener.onReconnecting();
                synchronized (this) {
                    this.reconnectShown = true;
                }
            }
            if (this.transportMode == 2) {
                openSocket(url);
            } else {
                this.retryDelay = 2000;
            }
        }

        try {
            Thread.sleep(7000L);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Networks with a typing mode get an on or off request right away. For the others a
     * TypingTimer holds the request without e_mode; every call cancels the current timer, and only
     * isTyping true starts a new one.
     */
    public final void sendTyping(Buddy recipient, boolean isTyping) {
        Hashtable params = new Hashtable();
        params.put("e_action", "typing");
        params.put("e_hash", recipient.getAccount().getHash());
        params.put("e_user", recipient.getContactId());
        params.put("e_network", recipient.getAccount().getNetwork().toString().toUpperCase());

        if (recipient.getAccount().getNetwork().hasTypingMode()) {
            params.put("e_mode", isTyping ? "on" : "off");
            enqueueRequest(params);
        } else {
            // A single timer field is shared with sendRoomTyping, so starting typing in one chat
            // cancels the timer of the other.
            if (this.typingTimer != null) {
                this.typingTimer.cancel();
                this.typingTimer = null;
            }
            if (isTyping) {
                this.typingTimer = new TypingTimer(this, params);
                this.typingTimer.start();
            }
        }
    }

    /**
     * Only a socket upload in progress can be cancelled. The flag is acted on by writeChunked
     * before its next chunk, and true is returned only when it was set.
     */
    public final boolean cancelUpload() {
        if (this.uploadProgress != null && this.transportMode == 2) {
            this.abortRequested = true;
            return true;
        }
        return false;
    }

    /**
     * Sends nothing for networks without room typing. For the others the request is always held by
     * the shared TypingTimer, replacing any running one.
     */
    public final void sendRoomTyping(ChatThread thread, boolean isTyping) {
        if (!thread.getAccount().getNetwork().supportsRoomTyping()) {
            return;
        }

        Hashtable params = new Hashtable();
        params.put("e_action", "typing_room");
        params.put("e_hash", thread.getAccount().getHash());
        params.put("e_room", thread.getRoom());
        params.put("e_network", thread.getAccount().getNetwork().toString().toUpperCase());

        if (this.typingTimer != null) {
            this.typingTimer.cancel();
            this.typingTimer = null;
        }
        if (isTyping) {
            this.typingTimer = new TypingTimer(this, params);
            this.typingTimer.start();
        }
    }

    /**
     * Pings are queued only in mode 2. In mode 1 the poll requests keep the session active
     * instead.
     */
    public final void sendPing() {
        if (this.transportMode == 2) {
            Hashtable params = new Hashtable();
            params.put("e_action", "ping");
            enqueueRequest(params);
        }
    }

    private static Hashtable handshake(String version) {
        Hashtable params = new Hashtable();
        params.put("e_action", "handshake");
        params.put("e_protocol", version);
        return params;
    }

    /**
     * Starts a fresh master login: the stored cookie is cleared so the new session gets its own.
     * Status is HDN when invisible, else NLN. User, password and network are kept for recover. The
     * request is queued and the same map returned to the caller.
     */
    public final Hashtable buildLoginRequest(Credentials creds) {
        this.cookie = null;
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_login");
        params.put("e_user", creds.getUser());
        params.put("e_password", creds.getPassword());
        params.put("e_version", "J2ME2");
        params.put("e_status", creds.isInvisible() ? "HDN" : "NLN");
        params.put("e_device", this.deviceId);
        params.put("e_network", "MASTER");
        params.put("e_service", NetworkType.getDefaultService());
        params.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_operator", this.operatorName);
        params.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));

        // The uuid saved from an earlier login or create reply is sent back so the server sees the
        // same phone.
        String uuid = this.appState.getSettings().getUuid();
        if (uuid != null) {
            params.put("e_phone_uuid", uuid);
        }

        synchronized (this) {
            userName = creds.getUser();
            password = creds.getPassword();
            networkName = "MASTER";
        }

        enqueueRequest(params);
        return params;
    }

    /**
     * Network logins travel through the master network, with the target network in e_service and
     * the requested presence code in e_status.
     */
    public final void networkLoginRequest(Account account, PresenceStatus status) {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_login_network");
        params.put("e_status", status.getCode());
        params.put("e_user", account.getLogin());
        params.put("e_service", account.getNetwork().toString().toUpperCase());
        params.put("e_version", "J2ME2");
        params.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_network", "MASTER");
        enqueueRequest(params);
    }

    public final void requestSurvey(Credentials creds) {
        Hashtable params = new Hashtable();
        params.put("e_action", "request_survey");
        params.put("e_version", "J2ME2");
        params.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_device", this.deviceId);
        // The locale uses '-' instead of '_', e.g. "en_US" becomes "en-US".
        params.put("e_locale", this.appState.getSettings().getLanguage().replace('_', '-'));
        params.put("e_hash", creds.getHash());
        params.put("e_network", "MASTER");
        params.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        enqueueRequest(params);
    }

    public final Hashtable requestNetworkSupport() {
        Hashtable params = new Hashtable();
        params.put("e_action", "network_support");
        params.put("e_version", "J2ME2");
        params.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_device", this.deviceId);
        params.put("e_network", "MASTER");
        enqueueRequest(params);
        return params;
    }

    public final Hashtable requestDidYouKnow() {
        Hashtable params = new Hashtable();
        params.put("e_action", "request_dyk");
        params.put("e_version", "J2ME2");
        params.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_locale", this.appState.getSettings().getLanguage().replace('_', '-'));
        enqueueRequest(params);
        return params;
    }

    /**
     * Queues a logout only for an active account with a non-empty hash; otherwise nothing is sent.
     */
    public final void logout(Account account) {
        if (account.isActive() && account.getHash() != null && !account.getHash().equals("")) {
            Hashtable params = new Hashtable();
            params.put("e_action", "logout");
            params.put("e_hash", account.getHash());
            params.put("e_network", account.getNetwork().toString().toUpperCase());
            enqueueRequest(params);
        }
    }

    public final void logoutMaster() {
        Hashtable params = new Hashtable();
        params.put("e_action", "logout");
        params.put("e_network", "MASTER");
        enqueueRequest(params);
    }

    public final void featureLog(Credentials creds, String logMsg) {
        Hashtable params = new Hashtable();
        params.put("e_action", "feature_log");
        params.put("e_log", logMsg);
        params.put("e_version", "J2ME2");
        params.put("e_network", "MASTER");
        params.put("e_hash", creds.getHash());
        enqueueRequest(params);
    }

    public final Hashtable availabilityCheck(String username) {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_availability");
        params.put("e_network", "MASTER");
        params.put("e_user", username);
        enqueueRequest(params);
        return params;
    }

    /**
     * Queues account creation with the profile fields, gender as a decimal string, and terms
     * always accepted. Credentials are kept for recover as in buildLoginRequest, and the
     * credentials are marked created once the request is queued, before any reply.
     */
    public final Hashtable createAccount(Credentials creds) {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_create");
        params.put("e_user", creds.getUser());
        params.put("e_password", creds.getPassword());
        params.put("e_network", "MASTER");
        params.put("e_email", creds.getEmail());
        params.put("e_gender", String.valueOf(creds.getGender()));
        params.put("e_dob", creds.getBirthDate());
        params.put("e_terms", "true");
        params.put("e_newsletter", creds.wantsNewsletter() ? "true" : "false");
        params.put("e_operator", this.operatorName);
        params.put("e_version", "J2ME2");
        params.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));

        String uuid = this.appState.getSettings().getUuid();
        if (uuid != null) {
            params.put("e_phone_uuid", uuid);
        }

        synchronized (this) {
            userName = creds.getUser();
            password = creds.getPassword();
            networkName = "MASTER";
        }

        enqueueRequest(params);
        creds.setCreated(true);
        return params;
    }

    /**
     * The account is stored in AppState right after queuing, before the server has answered.
     */
    public final void addLogin(Account account, Credentials creds) {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_add_login");
        params.put("e_network", "MASTER");
        params.put("e_user", account.getLogin());
        params.put("e_password", account.getPassword());
        params.put("e_service", account.getNetwork().toString().toUpperCase());
        params.put("e_initial", account.getInitialStatus().getCode());
        params.put("e_signin", "true");
        params.put("e_version", "J2ME2");
        params.put("e_build", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_feversion", AppMIDlet.getInstance().getAppProperty("MIDlet-Version"));
        params.put("e_hash", creds.getHash());
        enqueueRequest(params);
        this.appState.storeAccount(account.getKey(), account.getLogin(), account);
    }

    /**
     * newUser is sent only when non-null and the password only when non-empty, so either can be
     * left unchanged.
     */
    public final void updateLogin(Account account, Credentials creds, String newUser) {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_update_login");
        params.put("e_network", "MASTER");
        params.put("e_user", account.getLogin());
        if (newUser != null) {
            params.put("e_newuser", newUser);
        }
        if (account.getPassword() != null && !account.getPassword().equals("")) {
            params.put("e_password", account.getPassword());
        }
        params.put("e_service", account.getNetwork().toString().toUpperCase());
        params.put("e_signin", account.isAutoSignIn() ? "true" : "false");
        params.put("e_hash", creds.getHash());
        enqueueRequest(params);
    }

    /**
     * Each field is opt-in through its flag, and an email is skipped when the credentials hold
     * none.
     */
    public final void updateProfile(Credentials creds, boolean includeEmail,
            boolean includePassword, boolean includeNewsletter) {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_update_profile");
        params.put("e_network", "MASTER");
        if (includePassword) {
            params.put("e_password", creds.getPassword());
        }
        if (includeEmail && creds.getEmail() != null) {
            params.put("e_email", creds.getEmail());
        }
        if (includeNewsletter) {
            params.put("e_newsletter", creds.wantsNewsletter() ? "true" : "false");
        }
        enqueueRequest(params);
    }

    public final void removeLogin(Account account) {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_remove_login");
        params.put("e_network", "MASTER");
        params.put("e_user", account.getLogin());
        params.put("e_service", account.getNetwork().toString().toUpperCase());
        enqueueRequest(params);
    }

    public final Hashtable retrievePassword(String username) {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_retrieve_password");
        params.put("e_network", "MASTER");
        params.put("e_user", username);
        enqueueRequest(params);
        return params;
    }

    public final void getProfile() {
        Hashtable params = new Hashtable();
        params.put("e_action", "ea_get_profile");
        params.put("e_network", "MASTER");
        enqueueRequest(params);
    }

    /**
     * A null or empty screen message queues nothing.
     */
    public final void sendScreen(Account account, String screenMsg) {
        if (screenMsg != null && screenMsg.length() > 0) {
            Hashtable params = new Hashtable();
            params.put("e_action", "screen");
            params.put("e_screen", screenMsg);
            params.put("e_hash", account.getHash());
            params.put("e_network", account.getNetwork().toString().toUpperCase());
            enqueueRequest(params);
        }
    }

    public final void saveProfile(Credentials creds, String profile) {
        Hashtable params = new Hashtable();
        params.put("e_action", "save_profile");
        params.put("e_profile", profile);
        params.put("e_network", "MASTER");
        params.put("e_hash", creds.getHash());
        enqueueRequest(params);
    }

    public final void sendStatus(Credentials creds) {
        Hashtable params = new Hashtable();
        params.put("e_action", "status");
        params.put("e_status", creds.getStatus().getCode());
        params.put("e_message", creds.getStatusText(false));
        params.put("e_network", "MASTER");
        params.put("e_hash", creds.getHash());
        enqueueRequest(params);
    }

    /**
     * PresenceStatus.NONE sends an empty message whatever text is given, and e_busy is true only
     * for the status keyed status_busy.
     */
    public final void sendStatusMessage(Account account, PresenceStatus status, String message) {
        Hashtable params = new Hashtable();
        params.put("e_action", "status");
        params.put("e_status", status.getCode());
        params.put("e_network", account.getNetwork().toString().toUpperCase());
        params.put("e_hash", account.getHash());
        params.put("e_message", status == PresenceStatus.NONE ? "" : message);
        params.put("e_busy", status.getKey().equals("status_busy") ? "true" : "false");
        enqueueRequest(params);
    }

    public final void inviteContact(Account account, String room, String nickname,
            String greeting) {
        Hashtable params = new Hashtable();
        params.put("e_action", "invite_contact");
        params.put("e_user", nickname);
        params.put("e_room", room);
        params.put("e_message", greeting);
        params.put("e_hash", account.getHash());
        params.put("e_network", account.getNetwork().toString().toUpperCase());
        enqueueRequest(params);
    }

    public final void addContact(Account account, String nickname, String subGroup) {
        Hashtable params = new Hashtable();
        params.put("e_action", "add_contact");
        params.put("e_user", nickname);
        params.put("e_group", subGroup);
        params.put("e_hash", account.getHash());
        params.put("e_network", account.getNetwork().toString().toUpperCase());
        enqueueRequest(params);
    }

    public final void deleteContact(Buddy buddy) {
        Hashtable params = new Hashtable();
        params.put("e_action", "delete_contact");
        params.put("e_user", buddy.getContactId());
        params.put("e_network", buddy.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", buddy.getAccount().getHash());
        enqueueRequest(params);
    }

    /**
     * e_add and e_block are always opposite: approving adds, refusing blocks.
     */
    public final void acceptContact(Account account, String nickname, boolean approve) {
        Hashtable params = new Hashtable();
        params.put("e_action", "accept_contact");
        params.put("e_user", nickname);
        params.put("e_add", approve ? "true" : "false");
        params.put("e_block", approve ? "false" : "true");
        params.put("e_network", account.getNetwork().toString().toUpperCase());
        params.put("e_hash", account.getHash());
        enqueueRequest(params);
    }

    /**
     * The action follows the buddy's blocked flag at call time: true sends block_contact, false
     * sends unblock_contact.
     */
    public final void blockContact(Buddy buddy) {
        Hashtable params = new Hashtable();
        params.put("e_action", buddy.isBlocked() ? "block_contact" : "unblock_contact");
        params.put("e_user", buddy.getContactId());
        params.put("e_network", buddy.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", buddy.getAccount().getHash());
        enqueueRequest(params);
    }

    public final void sendBuzz(ChatThread thread) {
        Hashtable params = new Hashtable();
        if (thread.getRoom() != null) {
            params.put("e_action", "buzz_room");
            params.put("e_room", thread.getRoom());
        } else {
            params.put("e_action", "buzz");
            params.put("e_user", thread.getRecipient());
        }
        params.put("e_network", thread.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", thread.getAccount().getHash());
        enqueueRequest(params);
    }

    public final void requestPicture(Buddy buddy) {
        Hashtable params = new Hashtable();
        params.put("e_action", "request_picture");
        params.put("e_user", buddy.getContactId());
        params.put("e_network", buddy.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", buddy.getAccount().getHash());
        enqueueRequest(params);
    }

    /**
     * area 1 adds e_area LOGOUT, a bannerType of 0 is left out, and the user agent is sent only
     * when the application property exists.
     */
    public final void requestBanner(int width, int height, String format, int bannerType, int area) {
        Hashtable params = new Hashtable();
        params.put("e_action", "get_banner");
        params.put("e_width", String.valueOf(width));
        params.put("e_height", String.valueOf(height));
        params.put("e_format", format);
        params.put("e_version", "J2ME2");
        params.put("e_operator", this.operatorName);
        params.put("e_device", this.deviceId);
        if (this.userAgent != null) {
            params.put("e_user-agent", this.userAgent);
        }
        if (area == 1) {
            params.put("e_area", "LOGOUT");
        }
        if (bannerType != 0) {
            params.put("e_type", String.valueOf(bannerType));
        }
        enqueueRequest(params);
    }

    /**
     * The raw picture is Base64-encoded, the raw bytes released, and the encoded text stored back
     * in the same UploadContent, which the senders later read as a String. No progress bar is set,
     * so the upload is written in one piece.
     */
    public final void setPicture(UploadContent content) {
        Hashtable params = new Hashtable();
        System.gc();
        byte[] rawBytes = (byte[]) content.getContent();
        byte[] encoded = Base64Codec.encode(rawBytes);
        content.release();
        System.gc();
        content.setEncoded(new String(encoded));
        params.put("e_action", "set_picture");
        params.put("e_network", "MASTER");
        params.put("e_data", content);
        enqueueRequest(params);
    }

    /**
     * The progress bar is stored under this lock before queuing so the sender can find it.
     * e_length is the length of the encoded bytes, not of the raw file, and the encoded text
     * replaces the raw bytes in content.
     */
    public final void sendFile(UploadContent content, Buddy recipient, ProgressBar progress) {
        synchronized (this) {
            this.uploadProgress = progress;
        }
        System.gc();
        byte[] rawBytes = (byte[]) content.getContent();
        byte[] encoded = Base64Codec.encode(rawBytes);
        content.release();
        System.gc();
        int fileSize = encoded.length;
        content.setEncoded(new String(encoded));
        Hashtable params = new Hashtable();
        params.put("e_action", "send_file");
        params.put("e_file", "image.jpg");
        params.put("e_user", recipient.getContactId());
        params.put("e_network", recipient.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", recipient.getAccount().getHash());
        params.put("e_length", String.valueOf(fileSize));
        params.put("e_data", content);
        enqueueRequest(params);
    }

    /**
     * maxSize goes as a decimal string. The reply announces a body that handleResponse hands to a
     * reader, and the bytes reach the listener through deliverBinary.
     */
    public final void retrieveFile(String url, String username, int maxSize, String format) {
        Hashtable params = new Hashtable();
        params.put("e_action", "retrieve_file");
        params.put("e_url", url);
        params.put("e_user", username);
        params.put("e_max", String.valueOf(maxSize));
        params.put("e_format", format);
        params.put("e_network", "MASTER");
        enqueueRequest(params);
    }

    public final void requestProxy(String url) {
        Hashtable params = new Hashtable();
        params.put("e_action", "proxy");
        params.put("e_url", url);
        params.put("e_data", "");
        enqueueRequest(params);
    }

    /**
     * A thread with a room sends a room message; otherwise a direct message goes to its recipient.
     */
    public final void sendRoomMessage(ChatThread thread, String text) {
        Hashtable params = new Hashtable();
        if (thread.getRoom() != null) {
            params.put("e_action", "send_message_room");
            params.put("e_room", thread.getRoom());
        } else {
            params.put("e_action", "send_message");
            params.put("e_user", thread.getRecipient());
        }
        params.put("e_message", text);
        params.put("e_network", thread.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", thread.getAccount().getHash());
        enqueueRequest(params);
    }

    public final void sendMessage(Buddy recipient, String text) {
        Hashtable params = new Hashtable();
        params.put("e_action", "send_message");
        params.put("e_user", recipient.getContactId());
        params.put("e_message", text);
        params.put("e_network", recipient.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", recipient.getAccount().getHash());
        enqueueRequest(params);
    }

    public final void leaveRoom(ChatThread thread) {
        Hashtable params = new Hashtable();
        if (thread.getRoom() != null) {
            params.put("e_action", "leave_room");
            params.put("e_room", thread.getRoom());
        } else {
            params.put("e_action", "leave");
            params.put("e_user", thread.getRecipient());
        }
        params.put("e_network", thread.getAccount().getNetwork().toString().toUpperCase());
        params.put("e_hash", thread.getAccount().getHash());
        enqueueRequest(params);
    }

    public final void acceptInvitation(Account account, String roomName) {
        Hashtable params = new Hashtable();
        params.put("e_room", roomName);
        params.put("e_action", "accept_invitation");
        params.put("e_network", account.getNetwork().toString().toUpperCase());
        params.put("e_hash", account.getHash());
        enqueueRequest(params);
    }

    public final void declineInvitation(Account account, String roomName) {
        Hashtable params = new Hashtable();
        params.put("e_room", roomName);
        params.put("e_action", "decline_invitation");
        params.put("e_network", account.getNetwork().toString().toUpperCase());
        params.put("e_hash", account.getHash());
        params.put("e_message", "Declined.");
        enqueueRequest(params);
    }

    /**
     * Parses one server line of exactly four colons into five fields: message id, server time, two
     * text fields, and name=value; parameters. A line with any other colon count is dropped after
     * the batch callback. Example: "5:t1:a:b:x=1;y=2;" gives id 5, time t1, texts a and b, and the
     * parameter field "x=1;y=2".
     */
    public final void processBatch(String rawBatch) {
        if (rawBatch == null) {
            return;
        }
        this.listener.onBatchReceived();
        int colonCount = 0;
        for (int i = 0; i < rawBatch.length(); i++) {
            if (rawBatch.charAt(i) == ':') {
                colonCount++;
            }
        }
        if (colonCount != 4) {
            return;
        }
        int[] colonPositions = new int[5];
        int searchStart = 0;
        for (int i = 0; i < 5; i++) {
            int colonIdx = rawBatch.indexOf(':', searchStart);
            // After the fourth colon no fifth exists, so the last end position is length − 1,
            // which leaves the final character out of the parameter field (the trailing ';' in the
            // example above).
            colonPositions[i] = colonIdx < 0 ? rawBatch.length() - 1 : colonIdx;
            searchStart = colonIdx + 1;
        }

        String[] parts = new String[5];
        int start = 0;
        for (int i = 0; i < 5; i++) {
            int end = colonPositions[i];
            parts[i] = start < end ? rawBatch.substring(start, end) : "";
            start = end + 1;
        }

        this.batchFields.clear();
        int pos = 0;
        // Parameters are read until fewer than three characters remain. With "x=1;y=2": pos 0
        // gives x="1", pos 4 finds no ';' and reads to the end, giving y="2", and pos becomes 8 so
        // the loop ends.
        while (pos < parts[4].length() - 2) {
            int semiIdx = parts[4].indexOf(';', pos);
            if (semiIdx < 0) {
                semiIdx = parts[4].length();
            }
            int eqIdx = parts[4].indexOf('=', pos);
            String paramName = parts[4].substring(pos, eqIdx);
            String paramValue = eqIdx < semiIdx ? parts[4].substring(eqIdx + 1, semiIdx) : "";
            // Values are URL-decoded, and every backtick is then turned into an apostrophe.
            paramValue = urlDecode(paramValue).replace('`', '\'');
            this.batchFields.put(paramName, paramValue);
            pos = semiIdx + 1;
        }

        // Every line, nested ones included, replaces the server time and resets the poll delay to
        // 2 s.
        synchronized (this) {
            this.serverTime = parts[1];
            this.retryDelay = 2000;
        }

        int msgId = Integer.parseInt(parts[0]);
        // Id 36 is a container: its content field is Base64 text read through DecodingInputStream
        // as UTF-8, and each newline-ended line is fed back into this method. A final line without
        // a newline is used only when longer than 5 characters. The nested calls reuse
        // batchFields, so the container's own fields are replaced.
        if (msgId == 36) {
            String encoded = (String) this.batchFields.get("content");
            if (encoded == null) {
                return;
            }
            byte[] decoded = Base64Codec.decode(encoded.getBytes());
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
            InputStreamReader reader = null;
            try {
                DecodingInputStream dis = new DecodingInputStream(bais);
                // Charset names are tried in order until the platform accepts one; if none is
                // accepted, the default reader is used.
                String[] encodingNames = { "UTF-8", "utf-8", "UTF8", "utf8" };
                for (int ei = 0; ei < encodingNames.length; ei++) {
                    try {
                        reader = new InputStreamReader(dis, encodingNames[ei]);
                    } catch (UnsupportedEncodingException uee) {
                        continue;
                    }
                    break;
                }
                if (reader == null) {
                    reader = new InputStreamReader(dis);
                }

                StringBuffer lineBuf = new StringBuffer(100);
                int ch;
                while ((ch = reader.read()) != -1) {
                    if ((char) ch == '\n') {
                        processBatch(lineBuf.toString());
                        lineBuf = new StringBuffer(100);
                    } else {
                        lineBuf.append((char) ch);
                    }
                }
                if (lineBuf.length() > 5) {
                    processBatch(lineBuf.toString());
                }
            } catch (IOException ioe) {
                DebugConsole.log("Error reading batched msgs");
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ignored) {
                }
                try {
                    bais.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            // Every id other than 36 goes to the listener with the two text fields and the shared
            // batchFields map.
            this.listener.onMessage(msgId, parts[2], parts[3], this.batchFields);
        }
    }

    /**
     * Appends a request for the connection thread and wakes it, returning false and dropping the
     * request once closed. While reconnect attempts are counted, any action other than ping,
     * logout or typing shows the reconnecting notice.
     */
    public final boolean enqueueRequest(Hashtable request) {
        String action = (String) request.get("e_action");
        if (getReconnectAttempts() > 0 && !action.equals("ping")
                && !action.equals("logout") && !action.equals("typing")) {
            this.listener.onReconnecting();
            synchronized (this) {
                this.reconnectShown = true;
            }
        }

        synchronized (this.outQueue) {
            if (this.closed) {
                return false;
            }
            this.outQueue.add(request);
            this.outQueue.notifyAll();
            return true;
        }
    }

    /**
     * Queues the master login for the credentials in AppState: ea_create while the user is
     * registering, else ea_login.
     */
    public final Hashtable createLoginRequest() {
        Credentials creds = this.appState.getCredentials();
        if (this.appState.isRegistering()) {
            return createAccount(creds);
        }
        return buildLoginRequest(creds);
    }

    /**
     * Ends the session at once: queued requests are dropped, the connection thread ends and the
     * socket reader stops.
     * @param notify true to also report the socket as disconnected through the reader
     */
    public final void disconnect(boolean notify) {
        setStopped(true);
        // The field is copied first because closeStreams on the connection thread may set it to
        // null at any moment.
        StreamReader reader = this.inputReader;
        if (reader != null) {
            reader.shutdown(notify);
        }
    }

    /** Wakes the connection thread so that queued requests go out now, also when paused. */
    public final void sendPending() {
        setPaused(false);
        synchronized (this.outQueue) {
            this.retryDelay = 2000;
            this.outQueue.notifyAll();
        }
    }

    /**
     * cancel true drops every queued request. With false, pollLoop still sends what remains before
     * returning, because it exits only when closed and the queue is empty.
     */
    public final void setStopped(boolean cancel) {
        synchronized (this.outQueue) {
            if (cancel) {
                this.outQueue.clear();
            }
            this.closed = true;
            this.outQueue.notifyAll();
        }
    }

    /**
     * Drops queued requests but leaves the connection running, unlike setStopped.
     */
    public final void clearQueue() {
        synchronized (this.outQueue) {
            this.outQueue.clear();
            this.outQueue.notifyAll();
        }
    }

    /**
     * Returns the next request to send without removing it, or whatever peek yields for an empty
     * queue.
     */
    public final Hashtable peekRequest() {
        Hashtable result;
        synchronized (this.outQueue) {
            result = (Hashtable) this.outQueue.peek();
        }
        return result;
    }

    /**
     * Shuts the socket reader without notification, then closes output and connection, ignoring
     * close errors. Every reference is nulled and socketOpen cleared so a later write fails until
     * openSocket succeeds.
     */
    private void closeStreams() {
        if (this.inputReader != null) {
            this.inputReader.shutdown(false);
        }

        this.inputReader = null;
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (IOException ignored) {
        }
        this.outputStream = null;
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException ignored) {
        }
        this.connection = null;
        this.socketOpen = false;
    }

    /**
     * Turns '+' into a space and %XX into a byte value, then rebuilds UTF-8 sequences into
     * characters: a lead byte sets how many continuation bytes follow, and the character is
     * appended after the last one. Example: "%C3%A9" gives 0xC3, so accumulated is 3 with one byte
     * to go; 0xA9 then adds 41, giving 3·64 + 41 = 233, 'é'. Every '%' must be followed by two
     * characters.
     */
    public static final String urlDecode(String input) {
        StringBuffer sb = new StringBuffer();
        int len = input.length();
        int remaining = -1;
        int accumulated = 0;

        for (int i = 0; i < len; i++) {
            char c = input.charAt(i);
            char decoded = c;

            switch (c) {
                case '+':
                    decoded = ' ';
                    break;
                case '%': {
                    i++;
                    char hi = input.charAt(i);
                    // Hex digits are read case-insensitively: a digit gives 0 to 9, and a letter
                    // gives its offset from 'a' plus 10, masked to four bits.
                    int hiVal = ((Character.isDigit(hi)
                            ? (hi - '0')
                            : (Character.toLowerCase(hi) - 'a' + 10)) & 15) << 4;
                    i++;
                    char lo = input.charAt(i);
                    int loVal = (Character.isDigit(lo)
                            ? (lo - '0')
                            : (Character.toLowerCase(lo) - 'a' + 10)) & 15;
                    decoded = (char) (hiVal | loVal);
                    break;
                }
            }

            int b = decoded;
            if ((b & 192) == 128) {
                accumulated = (accumulated << 6) | (b & 63);
                remaining--;
                if (remaining == 0) {
                    sb.append((char) accumulated);
                }
            } else if ((b & 128) == 0) {
                sb.append((char) b);
            } else if ((b & 224) == 192) {
                accumulated = b & 31;
                remaining = 1;
            } else if ((b & 240) == 224) {
                accumulated = b & 15;
                remaining = 2;
            } else if ((b & 248) == 240) {
                accumulated = b & 7;
                remaining = 3;
            } else if ((b & 252) == 248) {
                accumulated = b & 3;
                remaining = 4;
            } else {
                accumulated = b & 1;
                remaining = 5;
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the five standard XML entities in one pass. The '&' is overwritten with the
     * character and the rest of the entity deleted, while offset maps input positions to the
     * shrinking buffer. Example: "a&lt;b" sets index 1 to '<' and deletes "lt;", giving "a<b" with
     * offset 3. Unknown entities are left as they are, and the search resumes after their '&'.
     */
    public static final String unescapeXml(String input) {
        StringBuffer sb = new StringBuffer(input);
        int cursor = 0;
        int offset = 0;
        int start;
        while ((start = input.indexOf('&', cursor)) != -1 && (cursor = input.indexOf(';', start)) != -1) {
            int end = cursor;
            String entity = input.substring(start, end);
            if (entity.equals("&quot")) {
                sb.setCharAt(start - offset, '"');
            } else if (entity.equals("&amp")) {
                sb.setCharAt(start - offset, '&');
            } else if (entity.equals("&lt")) {
                sb.setCharAt(start - offset, '<');
            } else if (entity.equals("&gt")) {
                sb.setCharAt(start - offset, '>');
            } else if (entity.equals("&apos")) {
                sb.setCharAt(start - offset, '\'');
            } else {
                cursor = start + 1;
                continue;
            }
            sb.delete(start + 1 - offset, end + 1 - offset);
            offset += end - start;
        }
        return sb.toString();
    }

    /**
     * Keeps ASCII letters, digits and -_.!~*'() as they are, turns spaces into '+', and
     * percent-encodes everything else as one to three UTF-8 bytes, each char on its own. Example:
     * 'é' (233) gives 192|3 = 0xC3 and 128|41 = 0xA9, so "%C3%A9", which urlDecode turns back into
     * 'é'.
     */
    private static String urlEncode(String raw) {
        StringBuffer sb = new StringBuffer();
        int len = raw.length();
        for (int i = 0; i < len; i++) {
            char c = raw.charAt(i);
            if ('A' <= c && c <= 'Z') {
                sb.append(c);
            } else if ('a' <= c && c <= 'z') {
                sb.append(c);
            } else if ('0' <= c && c <= '9') {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~' || c == '*'
                    || c == '\'' || c == '(' || c == ')') {
                sb.append(c);
            } else if (c <= 127) {
                appendHex(sb, c);
            } else if (c <= 2047) {
                appendHex(sb, 192 | (c >> 6));
                appendHex(sb, 128 | (c & 63));
            } else {
                appendHex(sb, 224 | (c >> 12));
                appendHex(sb, 128 | ((c >> 6) & 63));
                appendHex(sb, 128 | (c & 63));
            }
        }
        return sb.toString();
    }

    /**
     * Appends '%' and two upper-case hex digits of the low eight bits; 169 becomes "%A9".
     */
    private static void appendHex(StringBuffer sb, int value) {
        sb.append('%');
        int hi = (value >> 4) & 15;
        sb.append((char) (hi < 10 ? (hi + '0') : (hi - 10 + 'A')));
        int lo = value & 15;
        sb.append((char) (lo < 10 ? (lo + '0') : (lo - 10 + 'A')));
    }

    /**
     * True once onConnectResult has finished its cleanup after pollLoop returned or connecting
     * failed.
     */
    public final synchronized boolean hasFinished() {
        return this.finished;
    }

    public final int getMode() {
        return this.transportMode;
    }

    public final synchronized String getUpdateUrl() {
        return this.updateUrl;
    }

    private synchronized boolean isPaused() {
        return this.paused;
    }

    public final synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    private synchronized void setReconnectAttempts(int reconnectAttempts) {
        this.reconnectAttempts = reconnectAttempts;
    }

    private synchronized int getReconnectAttempts() {
        return this.reconnectAttempts;
    }

    private synchronized long getLastActivity() {
        return this.lastActivity;
    }

    private synchronized void setLastActivity(long time) {
        this.lastActivity = time;
    }

    public final String getServerHost() {
        return this.serverHost;
    }

    public final String getServerPort() {
        return this.serverPort;
    }

    /**
     * Every URL this class opens goes through ConnectionSettings.buildUrl with true, including the
     * raw socket request line.
     */
    public static String buildProxyUrl(String url) {
        return ConnectionSettings.buildUrl(url, true);
    }

    /**
     * Skips the status line, then reads "Name: value" lines up to the blank line, lower-casing
     * names. The value starts two characters after the colon, so one space after it is expected.
     * Example: "HTTP/1.0 200 OK\r\nE_Result: OK\r\n\r\n" stores e_result=OK, and pos 14 passes
     * headersEnd 12, so the loop stops.
     */
    public static void parseHeaders(String response, Hashtable headers) {
        int statusLine = response.indexOf("\r\n");
        if (statusLine == -1) {
            return;
        }
        String body = response.substring(statusLine + 2);
        int headersEnd = body.indexOf("\r\n\r\n");
        int pos = 0;
        do {
            int colonIdx = body.indexOf(":", pos);
            int crlfIdx = body.indexOf("\r\n", colonIdx);
            String name = body.substring(pos, colonIdx).toLowerCase();
            String value = body.substring(colonIdx + 2, crlfIdx);
            headers.put(name, value);
            pos = crlfIdx + 2;
        } while (pos != headersEnd && pos < headersEnd);
    }
}
