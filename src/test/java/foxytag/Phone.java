/*
 * Runs the MIDlet inside a headless MicroEmulator, with the tag server and a GPS log, and lets
 * tests act as the user. start writes the NMEA log and a JAD that points Tag-Server-URL at the
 * local port. It then adds /echo and /moved to the server, counts alarm lines printed to stdout
 * and waits for the radar. Keys, commands and list choices go through the emulator's
 * DisplayAccess. Commands and choices then wait on Display.callSerially for the screen changes
 * they queue. paint calls the canvas's paint with a Painted graphics that records texts, dot
 * counts and pixels. waitFor and paintUntil poll every 100 ms for up to 15 s.
 */
package foxytag;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import tagserver.TagServer;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless mode, in-process, against the tag
 * server stand-in on a free local port and the GPS stand-in replaying a log written here, and
 * drives it as a user: keys, commands, list choices, and paints that record what they draw.
 */
public final class Phone {

    /**
     * Public so that tests can build their own requests to the server.
     */
    public static int port;
    public static HttpServer server;
    /**
     * Guarded by Phone.class: the static synchronized alarms() takes the same lock as the counting
     * in start.
     */
    private static int alarms;

    private Phone() {
    }

    /**
     * Starts the MIDlet. Each NMEA fix is "lat,lon,kmh,course"; with none there is no GPS.
     */
    public static void start(String... fixes) throws Exception {
        port = freePort();
        server = TagServer.start(port);
        // Replies with the decoded query as its body, so a request can make the server say any
        // text.
        server.createContext("/echo", exchange -> {
            byte[] reply = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8")
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // Replies 302 with a relative Location pointing to /echo with the same query, to exercise
        // redirects.
        server.createContext("/moved", exchange -> { // a redirect to a path on this host
            exchange.getResponseHeaders().set("Location", "/echo?" + exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        File dir = new File("target/phone");
        dir.mkdirs();
        File log = new File(dir, "test.nmea");
        try (FileWriter w = new FileWriter(log)) {
            for (String fix : fixes) {
                w.write(nmea(fix));
            }
        }
        // With no fixes the receiver is pointed at a file this code never writes, so no GPS data
        // arrive.
        System.setProperty("gps.nmea", fixes.length > 0 ? log.getPath() : "missing.nmea");
        File jad = new File(dir, "test.jad");
        try (FileWriter w = new FileWriter(jad)) {
            // The base URL ends in "/", since TagService appends paths such as "scan?…" straight
            // to it.
            w.write("MIDlet-1: Tag radar, , foxytag.FoxyTag\nMIDlet-Name: Tag radar\n"
                    + "MIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
                    + "Tag-Server-URL: http://localhost:" + port + "/\n");
        }
        final PrintStream out = System.out;
        // Tees stdout: each byte still reaches the real stream, and each complete line is checked
        // for an alarm.
        System.setOut(new PrintStream(new OutputStream() {
            private StringBuilder line = new StringBuilder();

            public void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                // Matches lines starting "Alarm.alarm1: " or "Alarm.alarm2: ".
                if (line.toString().matches("Alarm\\.alarm[12]: .*")) {
                    synchronized (Phone.class) {
                        alarms++;
                    }
                }
                line.setLength(0);
            }
        }, true));
        // The system class loader lets the tests read FoxyTag.getInstance() and the ParametersForm
        // statics as the MIDlet sees them.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "foxytag.FoxyTag"});
        waitFor("the radar", () -> current() instanceof unnamed.MapCanvas);
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores. */
    public static void restart() throws Exception {
        // Common's private singleton is reached by reflection; initMIDlet(true) builds and starts
        // a new MIDlet over the same record stores.
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        FoxyTag old = FoxyTag.getInstance();
        ((Common) f.get(null)).initMIDlet(true);
        // Both conditions are needed: the constructor has replaced the instance, and startApp has
        // shown the radar.
        waitFor("a new MIDlet", () -> FoxyTag.getInstance() != old
                && current() instanceof unnamed.MapCanvas);
    }

    /** How many times AlarmPlayer has started a sound: each start prints one such line. */
    public static synchronized int alarms() {
        return alarms;
    }

    public static Display display() {
        return Display.getDisplay(FoxyTag.getInstance());
    }

    public static Displayable current() {
        // Null before the first MIDlet is constructed, so waitFor can poll this safely.
        return FoxyTag.getInstance() == null ? null : display().getCurrent();
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(FoxyTag.getInstance()).getDisplayAccess();
    }

    public static void key(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    /** Presses the key count times, 100 ms apart, and waits for the Debouncer to deliver. */
    public static void keys(int keyCode, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            key(keyCode);
            Thread.sleep(100);
        }
        Thread.sleep(1000);
    }

    /** Runs the command of the current screen that has this label. */
    public static void command(String label) throws Exception {
        final Displayable d = current();
        // Read by reflection because MIDP offers no public getter for a screen's commands.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            final Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                act(() -> access().commandAction(c, d));
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Chooses the entry of the current list that has this text. */
    public static void choose(String entry) throws Exception {
        final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Selects the entry and fires SELECT_COMMAND, as an IMPLICIT list does when the
                // user picks an entry.
                list.setSelectedIndex(i, true);
                act(() -> access().commandAction(
                        javax.microedition.lcdui.List.SELECT_COMMAND, list));
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Paints the current canvas, as the display does, and records what it draws. */
    public static Painted paint() throws Exception {
        final Displayable d = current();
        final Painted p = new Painted(d.getWidth(), d.getHeight());
        // A non-canvas screen yields an empty Painted: no texts, no dots.
        if (!(d instanceof javax.microedition.lcdui.Canvas)) {
            return p;
        }
        final Method paint = d.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class);
        // Painting on the display's serial thread keeps it from overlapping the MIDlet's own
        // serial calls.
        serially(display(), () -> {
            try {
                paint.invoke(d, p);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return p;
    }

    /** What one paint drew: its texts and its 12 px tag dots, red or green. */
    public static final class Painted extends J2SEDisplayGraphics {
        public final List<String> texts = new ArrayList<String>();
        public int redDots;
        public int greenDots;
        public int images;

        Painted(int w, int h) {
            this(new J2SEMutableImage(w, h));
        }

        private Painted(J2SEMutableImage image) {
            super((java.awt.Graphics2D) image.getImage().getGraphics(), image);
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
            super.drawString(s, x, y, anchor);
        }

        public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
            images++;
            super.drawImage(image, x, y, anchor);
        }

        public void fillArc(int x, int y, int w, int h, int start, int arc) {
            // Only 12 px wide arcs in exactly 0xFF0000 or 0x009600 count as dots; other shapes and
            // colours are ignored.
            if (w == 12 && getColor() == 0xFF0000) {
                redDots++;
            }
            if (w == 12 && getColor() == 0x009600) {
                greenDots++;
            }
            super.fillArc(x, y, w, h, start, arc);
        }

        public int pixel(int x, int y) {
            // The mask drops the alpha byte, so tests compare against 0 and 0xFFFFFF.
            return ((java.awt.image.BufferedImage) ((J2SEMutableImage) getImage()).getImage())
                    .getRGB(x, y) & 0xFFFFFF;
        }

        public boolean shows(String text) {
            return texts.contains(text);
        }
    }

    /** Runs a user's action, then waits for the screen changes it queued. */
    private static void act(Runnable action) throws Exception {
        Display display = display();
        serially(display, action);
        // The empty call is queued after anything the action queued, so it returns once those have
        // run. It is skipped when the action ended the MIDlet.
        if (MIDletBridge.getCurrentMIDlet() == FoxyTag.getInstance()) { // not ended by the action
            serially(display, () -> { });
        }
    }

    private static void serially(Display display, Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        // Fails the test if the serial call has not run within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** Paints until the paint shows what is asked for, and returns that paint. */
    public static Painted paintUntil(String what, java.util.function.Predicate<Painted> shown)
            throws Exception {
        // A one-element array lets the lambda hand back the last paint.
        final Painted[] last = new Painted[1];
        waitFor(what, () -> {
            try {
                last[0] = paint();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return shown.test(last[0]);
        });
        return last[0];
    }

    /** A GET to the tag server stand-in; the reply's text. */
    public static String get(String request) throws Exception {
        try (InputStream in = new URL("http://localhost:" + port + "/" + request).openStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                b.write(c);
            }
            return b.toString("UTF-8");
        }
    }

    /** Stores a tag on the server: "lat,lon,type,heading". */
    public static void tag(double lat, double lon, String type, int heading) throws Exception {
        get("post?user=t&pass=t&lat=" + lat + "&lon=" + lon + "&type=" + type
                + "&heading=" + heading + "&speed=50");
    }

    /** Has the MIDlet's own PageFetcher fetch a reply that says this, from /echo or /moved. */
    public static void reply(String path, String text) throws Exception {
        unnamed.TagService service = (unnamed.TagService) field(FoxyTag.getInstance(), "tagService");
        // Id 1000 does not start with "-", so countFresh counts it while it is queued, and
        // onMessage only adds its first line to the messages.
        service.fetcher.enqueueRequest(1000, "http://localhost:" + port + "/" + path + "?"
                + URLEncoder.encode(text, "UTF-8"));
    }

    public static void reply(String text) throws Exception {
        reply("echo", text);
    }

    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed before TagServer binds
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** "lat,lon,kmh,course" as an RMC and a GGA sentence. */
    private static String nmea(String fix) {
        String[] v = fix.split(",");
        double lat = Double.parseDouble(v[0]);
        double lon = Double.parseDouble(v[1]);
        // Degrees, then minutes: 46.5 becomes "4630.0000,N" and 6.6 becomes "00636.0000,E"; only
        // north and east are written.
        String pos = String.format(java.util.Locale.ROOT, "%02d%07.4f,N,%03d%07.4f,E",
                (int) lat, (lat % 1) * 60, (int) lon, (lon % 1) * 60);
        // Speed is converted to knots, 50 / 1.852 = 27.0, and the course is copied as given.
        String rmc = String.format(java.util.Locale.ROOT, "GPRMC,101500.00,A,%s,%.1f,%s,180626,,,A",
                pos, Double.parseDouble(v[2]) / 1.852, v[3]);
        String gga = "GPGGA,101500.00," + pos + ",1,07,1.0,350.5,M,48.0,M,,";
        return "$" + rmc + "*00\n$" + gga + "*00\n";
    }
}
