/*
 * Checks that the radar's number keys post tags that the server's scans then return and that the
 * radar draws and alarms. It also checks that a post made while the server is down is held and
 * then sent once the server is back. Both tests share the phone set up in start and run in name
 * order.
 */
package foxytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import tagserver.TagServer;

/**
 * Posting from the radar's keys, driving north at 50 km/h at a fixed point.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PostingTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("46.5,6.6,50,0");
        Phone.paintUntil("the radar", p -> p.shows("DATA"));
    }

    private static String stored() throws Exception {
        return Phone.get("scan?lat=46.5&lon=6.6&radius=10");
    }

    @Test
    public void keysPostTagsThatLaterScansReturnAndDraw() throws Exception {
        Phone.keys(Canvas.KEY_NUM1, 1);
        Phone.Painted p = Phone.paint();
        // A single press shows one red mark at once, before the post has reached the server.
        assertEquals(1, p.redDots); // the key mark
        Phone.waitFor("the post", () -> {
            try {
                // A scan that fails counts as not posted yet, instead of failing the test.
                return stored().contains("F\t0\n");
            } catch (Exception e) {
                return false;
            }
        });
        Phone.keys(Canvas.KEY_NUM1, 2);
        Phone.keys(Canvas.KEY_NUM2, 3);
        Phone.keys(Canvas.KEY_NUM0, 1);
        assertEquals(1, Phone.paint().greenDots); // the camera mark
        Phone.waitFor("the posts", () -> {
            try {
                // Six lines are the OK line plus the five tags posted so far.
                return stored().split("\n").length == 6;
            } catch (Exception e) {
                return false;
            }
        });
        String tags = stored();
        assertTrue(tags, tags.contains("F\t1180\n") && tags.contains("M\t0\n")
                && tags.contains("M\t1180\n") && tags.contains("C\t0\n"));

        ((unnamed.TagService) Phone.field(FoxyTag.getInstance(), "tagService")).updatePz();
        int alarms = Phone.alarms();
        Thread.sleep(7000); // the marks are gone after 7 s
        // Three tags were posted with heading 0 (F, M and C). They are the three red dots drawn
        // while heading north, and each of them raises one alarm.
        p = Phone.paintUntil("the tags in this heading", q -> q.redDots == 3);
        assertEquals(0, p.greenDots);
        assertEquals(alarms + 3, Phone.alarms());
    }

    @Test
    public void unsentPostsWaitForTheServer() throws Exception {
        Phone.server.stop(0);
        Phone.keys(Canvas.KEY_NUM2, 1);
        Thread.sleep(1500);
        assertTrue(Phone.paint().shows("Unsent: 1"));
        // TagServer.start makes a new, empty store, so the scan below returns only the post held
        // while the server was down.
        Phone.server = TagServer.start(Phone.port);
        Phone.paintUntil("the post sent", p -> !p.texts.toString().contains("Unsent"));
        assertEquals("OK\n46.5\t6.6\tM\t0\n", stored());
    }
}
