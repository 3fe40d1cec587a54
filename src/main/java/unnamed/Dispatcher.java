package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Grants the network to one thread at a time for an HTTP exchange. The owner reports progress with
 * {@link #checkpoint(Thread)}. An owner that makes no progress for longer than its step limit
 * (3 s per priority point; priority 5 normally, uploads raise it to 10) may be taken over by
 * another thread: its connection is closed and its next checkpoint throws
 * {@link RequestFailedException}.
 */
public final class Dispatcher {
    private static final int DEFAULT_PRIORITY = 5;
    private static Dispatcher instance;

    private Thread owner;
    private HttpConnection connection;
    private long lastStep;
    private int priority = DEFAULT_PRIORITY;

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    private boolean ownerStalled() {
        return System.currentTimeMillis() - this.lastStep > this.priority * 3000L;
    }

    /**
     * Waits until the network is free (or its owner has stalled) and makes the thread its owner.
     * The owner may call this again, e.g. between upload chunks, to report the connection in use.
     */
    public synchronized void acquire(Thread thread, HttpConnection conn) {
        while (this.owner != null && this.owner != thread && !ownerStalled()) {
            try {
                wait(1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (this.owner != null && this.owner != thread) {
            // take over from a stalled owner
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (IOException ignored) {
                }
            }
            this.connection = null;
            this.priority = DEFAULT_PRIORITY;
        }
        this.owner = thread;
        if (conn != null) {
            this.connection = conn;
        }
        this.lastStep = System.currentTimeMillis();
    }

    public synchronized void setPriority(int priority) {
        this.priority = priority;
    }

    /** Reports progress; throws if the network was taken away from this thread. */
    public synchronized void checkpoint(Thread thread) {
        if (this.owner != thread) {
            throw new RequestFailedException("network taken over");
        }
        this.lastStep = System.currentTimeMillis();
    }

    public synchronized void release(Thread thread) {
        if (this.owner == thread) {
            this.owner = null;
            this.connection = null;
            this.priority = DEFAULT_PRIORITY;
            notifyAll();
        }
    }
}
