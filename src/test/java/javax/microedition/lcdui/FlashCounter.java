package javax.microedition.lcdui;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a Display that records when the backlight is flashed and for how long, which
 * MicroEmulator's own Display does not show.
 */
public class FlashCounter extends Display {

    public final List<long[]> flashes = new ArrayList<long[]>(); // {time, duration}

    public synchronized boolean flashBacklight(int duration) {
        flashes.add(new long[] {System.currentTimeMillis(), duration});
        return true;
    }
}
