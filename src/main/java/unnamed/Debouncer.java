package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts the presses of one key. Once intervalMillis pass with no further press, the listener
 * gets the key and the count, 1 to 3; more presses count as 3. A press of another key first
 * delivers the count pending for the previous one.
 */
public final class Debouncer {

    private int intervalMillis;
    private KeyActionListener listener;
    private Timer timer = new Timer();
    private TimerTask pending;
    private int keyCode;
    private int count;

    public Debouncer(int intervalMillis, KeyActionListener listener) {
        this.intervalMillis = intervalMillis;
        this.listener = listener;
    }

    public final synchronized void update(int keyCode) {
        if (pending != null) {
            pending.cancel();
        }
        if ((count > 0) && (keyCode != this.keyCode)) {
            deliver();
        }
        this.keyCode = keyCode;
        if (count < 3) {
            count++;
        }
        pending = new TimerTask() {
            public void run() {
                synchronized (Debouncer.this) {
                    if (pending == this) {
                        deliver();
                    }
                }
            }
        };
        timer.schedule(pending, intervalMillis);
    }

    private void deliver() {
        int type = count;
        count = 0;
        listener.onKeyAction(keyCode, type);
    }
}
