/*
 * Feeds key codes to a Debouncer with an interval of 300 and records what its callback delivers as
 * key x count. Presses 50 ms apart fall into one group, a 450 ms gap starts a new one, and the 600
 * ms sleeps let each pending count arrive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The Debouncer's counting, which the posting keys of the radar and the demo rest on.
 */
public class DebouncerTest {

    /**
     * Synchronized because counts arrive after the presses have stopped, while the test thread
     * sleeps.
     */
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    private final Debouncer debouncer = new Debouncer(300, (key, type) -> actions.add(key + "x" + type));

    private void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            debouncer.update(key);
            Thread.sleep(50);
        }
    }

    @Test
    public void countsThePressesOfOneKeyUpToThree() throws Exception {
        press(49, 1);
        Thread.sleep(600);
        press(49, 2);
        Thread.sleep(600);
        press(49, 5);
        Thread.sleep(600);
        // Five quick presses deliver 3, the highest count.
        assertEquals("[49x1, 49x2, 49x3]", actions.toString());
    }

    @Test
    public void anotherKeyDeliversThePendingCountFirst() throws Exception {
        press(49, 2);
        press(50, 1);
        assertEquals("[49x2]", actions.toString());
        Thread.sleep(600);
        assertEquals("[49x2, 50x1]", actions.toString());
    }

    @Test
    public void pressesFartherApartThanTheIntervalCountAlone() throws Exception {
        press(48, 1);
        Thread.sleep(450);
        press(48, 1);
        Thread.sleep(600);
        assertEquals("[48x1, 48x1]", actions.toString());
    }
}
