/*
 * Starts one phone at a fixed fix with twelve "F" tags from 300 to 520 m north. It logs in as
 * "debug" through profile 1 and restarts so that profile is in effect. The single test then pages
 * through Details, holds back a post by minimum speed, lets one through, forces a rescan and
 * checks the numbers after a restart. params2 edits the second parameters form, and stored counts
 * what the server holds at the fix.
 */
package foxytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MapCanvas;
import unnamed.PagedListCanvas;

/**
 * The user "debug", driving north at 50 km/h at a fixed point, with twelve tags ahead.
 */
public class DebugTest {

    /**
     * One metre north in degrees of latitude: 1 / (60 × 1852).
     */
    static final double LAT = 46.5, LON = 6.6, METRE = 1 / 111120.0;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(LAT + "," + LON + ",50,0");
        for (int i = 0; i < 12; i++) {
            // i = 0 to 11 puts tags at 300, 320, … 520 m north.
            Phone.tag(LAT + (300 + 20 * i) * METRE, LON, "F", 0);
        }
        Phone.command("Menu");
        Phone.choose("Parameters");
        Phone.choose("Profile 1");
        ((TextField) ((Form) Phone.current()).get(0)).setString("debug");
        Phone.command("OK");
        Phone.restart();
    }

    private static void params2(boolean numbers, String minSpeed) throws Exception {
        Phone.command("Params2");
        Form form = (Form) Phone.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, numbers);
        ((TextField) form.get(1)).setString(minSpeed);
        Phone.command("OK");
        assertTrue(Phone.current() instanceof MapCanvas);
    }

    private static int stored() throws Exception {
        // Lines after the status line of a 10 m scan at the fix. The twelve tags are at least 300
        // m away, so only a post made here is counted.
        return Phone.get("scan?lat=46.5&lon=6.6&radius=10").split("\n").length - 1;
    }

    @Test
    public void debugCommandsListUpdateAndSetParameters() throws Exception {
        Phone.paintUntil("the tags", p -> p.redDots == 12);
        Phone.command("Details");
        assertTrue(Phone.current() instanceof PagedListCanvas);
        Phone.Painted page = Phone.paint();
        // Each page reads as its header plus ten entries, 11 texts; the second page holds tags 11
        // and 12.
        assertEquals("Page 1 / 2", page.texts.get(0));
        assertEquals("1: F 0", page.texts.get(1));
        assertEquals(11, page.texts.size());
        Phone.command("Next");
        assertEquals("[Page 2 / 2, 11: F 0, 12: F 0]", Phone.paint().texts.toString());
        // Next on the last page wraps back to page 1.
        Phone.command("Next");
        assertEquals("Page 1 / 2", Phone.paint().texts.get(0));
        Phone.command("OK");

        params2(true, "60");
        assertTrue(Phone.paint().shows("12"));
        Phone.keys(Canvas.KEY_NUM1, 1);
        Thread.sleep(1000);
        // The phone moves at 50 km/h, below the minimum of 60 set just above, so key 1 posts
        // nothing.
        assertEquals(0, stored()); // 50 km/h is below the minimum
        params2(false, "0");
        Phone.keys(Canvas.KEY_NUM1, 1);
        Phone.waitFor("the post", () -> {
            try {
                return stored() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        Phone.tag(LAT + 100 * METRE, LON, "M", 0);
        Phone.command("UpdatePZ");
        // Twelve tags, the post from key 1, and the new "M" tag make 14.
        Phone.paintUntil("the new tags", p -> p.redDots == 14);

        params2(true, "");
        Phone.restart();
        Phone.Painted p = Phone.paintUntil("the numbers", q -> q.redDots == 14 && q.shows("14"));
        assertTrue(p.shows("DEBUG"));
    }
}
