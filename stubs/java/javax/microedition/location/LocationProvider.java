/*
 * Stand-in for the JSR-179 class of this name: no registry serves the Location API, and the GPS
 * is a device. It replays an NMEA log, the file named by the system property gps.nmea (by
 * default the sample drive stubs/sample.nmea): each RMC sentence starts a fix, and the listener
 * gets one fix every interval seconds, starting again at the top when the log ends.
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider implements Runnable {

    public static final int AVAILABLE = 1;

    private final List<Location> fixes;
    private volatile LocationListener listener;
    private volatile int intervalMillis = 1000;
    private volatile int next;
    private Thread worker;

    private LocationProvider(List<Location> fixes) {
        this.fixes = fixes;
    }

    /**
     * Returns a provider for the log, or null when the log can't be read or holds no fix.
     */
    public static LocationProvider getInstance(Criteria criteria) {
        List<Location> fixes = new ArrayList<Location>();
        try {
            StringBuilder fix = null;
            for (String line : Files.readAllLines(Paths.get(
                    System.getProperty("gps.nmea", "stubs/sample.nmea")), StandardCharsets.US_ASCII)) {
                line = line.trim();
                if (line.startsWith("RMC", 3)) {
                    if (fix != null) {
                        fixes.add(new Location(fix.toString()));
                    }
                    fix = new StringBuilder();
                }
                if (fix != null && line.startsWith("$")) {
                    fix.append(line).append('\n');
                }
            }
            if (fix != null) {
                fixes.add(new Location(fix.toString()));
            }
        } catch (IOException e) {
            return null;
        }
        return fixes.isEmpty() ? null : new LocationProvider(fixes);
    }

    public int getState() {
        return AVAILABLE;
    }

    public synchronized void setLocationListener(LocationListener listener, int interval,
            int timeout, int maxAge) {
        this.listener = listener;
        intervalMillis = (interval > 0 ? interval : 1) * 1000;
        if (worker == null) {
            worker = new Thread(this, "GPS stand-in");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Starts the log again from the top. */
    public void reset() {
        next = 0;
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                return;
            }
            int i = next;
            next = (i + 1) % fixes.size();
            LocationListener l = listener;
            if (l != null) {
                l.locationUpdated(this, fixes.get(i));
            }
        }
    }
}
