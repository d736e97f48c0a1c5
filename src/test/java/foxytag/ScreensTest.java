/*
 * Walks the main menu's screens with the phone heading east at 50 km/h: the GPS readout and its
 * device search, the compass, the speedometer, the nested help and the demo drive. The class sets
 * no method order, so openMenu brings each test to the menu whatever screen the last test left.
 */
package foxytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GpsDisplayCanvas;
import unnamed.RadarCanvas;

/**
 * The screens of the main menu, driving east at 50 km/h.
 */
public class ScreensTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("46.5,6.6,50,90");
        Phone.paintUntil("the radar", p -> p.shows("DATA"));
    }

    @Before
    public void openMenu() throws Exception {
        if (!(Phone.current() instanceof List)) {
            Phone.command("Menu");
        }
    }

    @Test
    public void gpsScreenShowsTheFix() throws Exception {
        Phone.choose("GPS");
        // Speed 50 and heading 90 come from the fix given to Phone.start, and latitude and
        // longitude show five decimals.
        assertEquals(Arrays.asList("Date: 2026-06-18", "Time: 10:15:00", "Lat: 46.50000",
                "Lon: 6.60000", "Speed (km/h): 50", "Heading: 90", "Alt: 351", "Quality: 1",
                "Num sat: 07"), Phone.paint().texts);
        Phone.command("Connect");
        assertEquals("Information", Phone.current().getTitle());
        Phone.command("OK");
        // The device search goes on while the test runs, so the test waits for the Alert that ends
        // it; no device is found here.
        Phone.waitFor("the search's end", () -> Phone.current() instanceof Alert);
        assertEquals("No devices found", ((Alert) Phone.current()).getString());
        Phone.command("OK");
        assertTrue(Phone.current() instanceof GpsDisplayCanvas);
        Phone.command("Back");
        assertTrue(Phone.current() instanceof List);
    }

    @Test
    public void compassNeedlePointsNorth() throws Exception {
        Phone.choose("Compass");
        Phone.Painted p = Phone.paint();
        assertTrue(p.shows("Current heading: 90\u00B0"));
        // heading east: north is to the left of the centre (88, 73), south to the right
        assertEquals(0xFF0000, p.pixel(88 - 63, 73));
        assertEquals(0x00B400, p.pixel(88 + 63, 73));
        Phone.command("Back");
    }

    @Test
    public void speedometerShowsTheSpeed() throws Exception {
        Phone.choose("Speedometer");
        Phone.Painted p = Phone.paint();
        assertEquals(2, p.images); // "5", "0"
        assertTrue(p.shows("km/h"));
        Phone.command("Back");
    }

    @Test
    public void helpIsANestedMenu() throws Exception {
        Phone.choose("Help");
        assertEquals("Help", Phone.current().getTitle());
        Phone.choose("Radar keys");
        ((List) Phone.current()).setSelectedIndex(1, true);
        Phone.command("Select");
        Form text = (Form) Phone.current();
        assertEquals("Other keys", text.getTitle());
        assertTrue(((StringItem) text.get(0)).getText().startsWith("Key 0 twice: exit.\n"));
        // Each Back goes up one level: from Other keys to Radar keys, then to Help, then to the
        // menu.
        Phone.command("Back");
        assertEquals("Radar keys", Phone.current().getTitle());
        Phone.command("Back");
        Phone.command("Back");
        assertEquals("Menu", Phone.current().getTitle());
    }

    @Test
    public void demoDrivesPastTagsWithAlarmsAndKeyMarks() throws Exception {
        // Alarms are counted from here, so alarms raised before the demo do not matter.
        int alarms = Phone.alarms();
        Phone.choose("Demo");
        assertTrue(Phone.current() instanceof RadarCanvas);
        Phone.Painted p = Phone.paintUntil("a tag", q -> q.redDots == 1);
        assertTrue(p.shows("DEMO - simulated drive"));
        Phone.waitFor("the alarm", () -> Phone.alarms() == alarms + 1);
        // Key 1 twice and key 0 once leave marks. The one green dot is key 0's, and the red dots
        // hold at least the tag plus key 1's mark.
        Phone.keys(Canvas.KEY_NUM1, 2);
        Phone.keys(Canvas.KEY_NUM0, 1);
        p = Phone.paint();
        assertEquals(1, p.greenDots);
        assertTrue(p.redDots >= 2);
        // Alarm test adds one alarm to the demo's single tag alarm, hence alarms + 2.
        Phone.command("Alarm test");
        assertEquals(alarms + 2, Phone.alarms());
        Phone.command("Back");
        assertTrue(Phone.current() instanceof List);
    }
}
