package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Repeats a typing notification for networks without an on/off typing mode: while running it
 * enqueues a copy of the request every {@link #PERIOD} ms, the first one at once.
 */
public final class TypingTimer {
    public static final long PERIOD = 5000L;

    private final MessengerConnection connection;
    private final Hashtable params;
    private Timer timer;

    public TypingTimer(MessengerConnection connection, Hashtable params) {
        this.connection = connection;
        this.params = params;
    }

    public synchronized void start() {
        if (this.timer != null) {
            return;
        }
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                Hashtable copy = new Hashtable();
                for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
                    Object key = keys.nextElement();
                    copy.put(key, params.get(key));
                }
                connection.enqueueRequest(copy);
            }
        }, 0L, PERIOD);
    }

    public synchronized void cancel() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
}
