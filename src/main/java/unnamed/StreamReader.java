package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Reads what the gateway sends and hands it to {@link MessengerConnection}. This class defines the
 * server-to-client framing (the client code leaves it open); a server must follow it.
 *
 * <h3>Message lines (both transports)</h3>
 * A message line is UTF-8 text ending with '\n' (the '\n' is not part of the line) in the format of
 * {@link MessengerConnection#processBatch(String)}: {@code <id>:<time>:<f2>:<f3>:<params>} with
 * exactly four ':' and params {@code name=urlencoded-value;} ending with ';' (the client cuts off
 * the last character). It starts with the decimal message id, so with a digit. Empty lines are
 * skipped.
 *
 * <h3>Transport mode 1, HTTP (constructed with an HttpConnection)</h3>
 * The response headers carry the result ({@code e_result}, {@code e_error}, ...). The body is a
 * sequence of message lines; {@link #setActive(boolean) setActive(false)} reads the whole body on
 * the calling thread and passes each line to {@code processBatch}. For {@code retrieve_file} the
 * body is the file itself: its {@code Content-Length} bytes are read by {@link #request}.
 *
 * <h3>Transport mode 2, socket (constructed without an HttpConnection, then setActive(true))</h3>
 * A reader thread reads the stream line by line:
 * <ul>
 * <li>a line starting with {@code "R "} is the response to the oldest unanswered request (strict
 * FIFO, exactly one per request). The rest of the line is {@code key=urlencoded-value;} pairs in
 * the client's own request encoding, e.g. {@code R e_result=OK;e_hash=abc;}. It goes to
 * {@code handleResponse};</li>
 * <li>a line starting with a digit is a message line, passed to {@code processBatch};</li>
 * <li>binary data: when the response just handled asked for it ({@code retrieve_file},
 * {@code proxy}: {@code e_length} = byte count), exactly that many raw bytes follow the response
 * line, and go to {@code deliverBinary}.</li>
 * </ul>
 * End of stream or a read error calls {@code markDisconnected()}.
 *
 * <h3>connectionType 3 (raw socket to a proxy, constructed without an HttpConnection, then
 * setActive(false))</h3>
 * The first {@code setActive(false)} reads the HTTP status line and headers (CRLF lines, up to and
 * including the empty line) into {@link MessengerConnection#lastResponse}; a second one reads the
 * body lines as in mode 1.
 */
public final class StreamReader implements Runnable {
    private final InputStream in;
    private final MessengerConnection connection;
    private final HttpConnection http;
    private Thread thread;
    private volatile boolean stopped;
    private volatile long lastRead;
    private boolean headersPending;
    private int pendingLength = -1;
    private Hashtable pendingRequest;

    public StreamReader(InputStream in, MessengerConnection connection, HttpConnection http) {
        this.in = in;
        this.connection = connection;
        this.http = http;
        this.headersPending = http == null;
        this.lastRead = System.currentTimeMillis();
    }

    /**
     * true: start reading on an own thread (socket mode). false: read synchronously, on the
     * calling thread, what is left of an HTTP response (first the headers of a hand-written HTTP
     * response, otherwise the body message lines).
     */
    public void setActive(boolean active) {
        if (active) {
            synchronized (this) {
                if (this.thread != null) {
                    return;
                }
                this.headersPending = false;
                this.thread = new Thread(this);
            }
            this.thread.start();
            return;
        }
        synchronized (this) {
            if (this.thread != null) {
                this.stopped = true;
                return;
            }
        }
        try {
            if (this.headersPending) {
                this.headersPending = false;
                readHeaders();
            } else {
                String line;
                while (!this.stopped && (line = readLine()) != null) {
                    if (line.length() > 0) {
                        this.connection.processBatch(line);
                    }
                }
            }
        } catch (IOException e) {
            // the body ends where the connection fails; the headers already told the result
        }
    }

    /** @return the time (ms) data was last read, or the creation time */
    public long getLastRead() {
        return this.lastRead;
    }

    /**
     * Reads {@code length} raw bytes and passes them with {@code request} to
     * {@code deliverBinary}. Called from a response handler running on the reader thread, the
     * bytes are read right after that response line; otherwise they are read at once.
     */
    public void request(int length, Hashtable request) {
        if (Thread.currentThread() == this.thread) {
            synchronized (this) {
                this.pendingLength = length;
                this.pendingRequest = request;
            }
            return;
        }
        try {
            this.connection.deliverBinary(readBytes(length), request);
        } catch (IOException e) {
            this.connection.markDisconnected();
        }
    }

    /**
     * Stops reading and closes the stream.
     * @param notify true to also report the connection as disconnected
     */
    public void shutdown(boolean notify) {
        this.stopped = true;
        try {
            this.in.close();
        } catch (IOException ignored) {
        }
        if (notify) {
            this.connection.markDisconnected();
        }
    }

    public void run() {
        try {
            String line;
            while (!this.stopped && (line = readLine()) != null) {
                if (line.startsWith("R ")) {
                    Hashtable response = parseResponse(line.substring(2));
                    try {
                        this.connection.handleResponse(response);
                    } catch (RuntimeException e) {
                        DebugConsole.log("response not handled: " + e);
                    }
                    int length;
                    Hashtable request;
                    synchronized (this) {
                        length = this.pendingLength;
                        request = this.pendingRequest;
                        this.pendingLength = -1;
                        this.pendingRequest = null;
                    }
                    if (request != null) {
                        this.connection.deliverBinary(readBytes(length), request);
                    }
                } else if (line.length() > 0 && Character.isDigit(line.charAt(0))) {
                    try {
                        this.connection.processBatch(line);
                    } catch (RuntimeException e) {
                        DebugConsole.log("message not handled: " + e);
                    }
                }
            }
        } catch (IOException e) {
            // treated as end of stream
        }
        if (!this.stopped) {
            this.connection.markDisconnected();
        }
    }

    private static Hashtable parseResponse(String text) {
        Hashtable response = new Hashtable();
        int pos = 0;
        while (pos < text.length()) {
            int semi = text.indexOf(';', pos);
            if (semi < 0) {
                semi = text.length();
            }
            String pair = text.substring(pos, semi);
            int eq = pair.indexOf('=');
            if (eq > 0) {
                response.put(pair.substring(0, eq), MessengerConnection.urlDecode(pair.substring(eq + 1)));
            }
            pos = semi + 1;
        }
        return response;
    }

    private void readHeaders() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int state = 0;
        int b;
        // up to and including CR LF CR LF
        while (state < 4 && (b = this.in.read()) != -1) {
            buf.write(b);
            if ((b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3))) {
                state++;
            } else {
                state = b == '\r' ? 1 : 0;
            }
        }
        this.lastRead = System.currentTimeMillis();
        MessengerConnection.lastResponse = new String(buf.toByteArray());
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
        int b;
        while ((b = this.in.read()) != -1) {
            this.lastRead = System.currentTimeMillis();
            if (b == '\n') {
                return utf8(buf.toByteArray());
            }
            buf.write(b);
        }
        return buf.size() > 0 ? utf8(buf.toByteArray()) : null;
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = this.in.read(data, off, length - off);
            if (n < 0) {
                throw new IOException("stream ended after " + off + " of " + length + " bytes");
            }
            off += n;
            this.lastRead = System.currentTimeMillis();
        }
        return data;
    }

    private static String utf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
}
