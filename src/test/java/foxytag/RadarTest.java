/*
 * Checks the radar against seven tags placed around P: which are drawn, which raise an alarm and
 * how often, and how the screens show server replies. The tests share one phone and run in name
 * order, so b's alarm count of 2 counts every alarm since start.
 */
package foxytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapCanvas;
import unnamed.MessageForm;

/**
 * Driving north at 50 km/h at a fixed point P, with tags stored around it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadarTest {

    /**
     * Degrees of latitude in one metre, so 300 * METRE moves a tag about 0.0027 degrees north.
     */
    static final double LAT = 46.5, LON = 6.6, METRE = 1 / 111120.0;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(LAT + "," + LON + ",50,0");
        Phone.tag(LAT + 300 * METRE, LON, "F", 0);     // ahead: shown
        Phone.tag(LAT - 300 * METRE, LON, "F", 0);     // behind
        Phone.tag(LAT + 300 * METRE, LON, "F", 180);   // for the other direction
        Phone.tag(LAT + 900 * METRE, LON, "F", 0);     // beyond the 600 m radius
        Phone.tag(LAT + 100 * METRE, LON, "G", 0);     // ahead, in alarm range: shown, alarms
        Phone.tag(LAT + 120 * METRE, LON, "G", 0);     // the same, but within 15 s of a ghost alarm
        Phone.tag(LAT + 150 * METRE, LON, "M", -1);    // no direction, in range: shown, alarms
    }

    private static Phone.Painted radar() throws Exception {
        // The four red dots are the four tags meant to be shown: F at 300 m, both G tags and M at
        // 150 m.
        return Phone.paintUntil("the tags ahead", p -> p.redDots == 4);
    }

    @Test
    public void a_startsOnTheRadarAndReachesTheMainMenu() throws Exception {
        assertTrue(Phone.current() instanceof MapCanvas);
        Phone.command("Menu");
        List menu = (List) Phone.current();
        assertEquals(8, menu.size());
        assertEquals("Exit", menu.getString(7));
        Phone.choose("Radar");
        assertTrue(Phone.current() instanceof MapCanvas);
    }

    @Test
    public void b_drawsTheTagsAheadAndAlarmsForEachOnce() throws Exception {
        Phone.Painted p = radar();
        assertTrue(p.texts.toString(), p.shows("GPS") && p.shows("DATA") && p.shows("50 km/h"));
        assertTrue(p.shows("TEST"));
        // Waiting and painting again adds no alarm, so each tag alarms only once: the G at 100 m
        // and the M alarm, while the G at 120 m stays silent.
        Thread.sleep(2500);
        radar();
        assertEquals(2, Phone.alarms()); // within 15 s of the first ghost alarm
        Phone.command("Alarm test");
        assertEquals(3, Phone.alarms());
    }

    @Test
    public void c_serverMessagesShowInAForm() throws Exception {
        radar();
        // Each row holds the reply, the form title, the form text, the screen after OK and,
        // optionally, the first argument to Phone.reply in place of "echo". The escaped \n in the
        // ERR reply shows as a real line break.
        String[][] cases = {
            {"ERR\tBad\\nrequest", "Error", "Bad\nrequest", "List"},
            {"KO_USER", "Error", "KO_USER", "List"},
            {"INF\tNew road", "Information", "New road", "MapCanvas"},
            {"PUB\tBuy", "Publicity", "Buy", "MapCanvas"},
            {"INF\tMoved", "Information", "Moved", "MapCanvas", "moved"},
        };
        for (String[] c : cases) {
            Phone.reply(c.length > 4 ? c[4] : "echo", c[0]);
            Phone.paintUntil(c[0], p -> Phone.current() instanceof MessageForm);
            Form form = (Form) Phone.current();
            assertEquals(c[1], form.getTitle());
            assertEquals(c[2], ((StringItem) form.get(0)).getText());
            Phone.command("OK");
            assertEquals(c[3], Phone.current().getClass().getSimpleName());
            // After OK, error replies leave a List, so Radar is chosen to go back before the next
            // case.
            if (!(Phone.current() instanceof MapCanvas)) {
                Phone.choose("Radar");
            }
        }
        // A plain OK reply opens no form, and the radar shows no message text.
        Phone.reply("OK");
        Thread.sleep(1500);
        assertFalse(radar().shows("Got message from server"));
        assertTrue(Phone.current() instanceof MapCanvas);
    }
}
