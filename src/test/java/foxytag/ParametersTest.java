/*
 * Tests the parameters form, profile switching, night mode and the backlight flasher on one MIDlet
 * started once for the class. The tests run in name order and each relies on what the ones before
 * left. Test a edits profile 2, and b checks it survived a restart. Test c switches to profile 3
 * with keys 8 and 3, and d toggles night mode and freeze. Private fields are reached by
 * reflection.
 */
package foxytag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.FlashCounter;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AlarmPlayer;
import unnamed.BacklightFlasher;
import unnamed.GpsReceiver;
import unnamed.MapCanvas;
import unnamed.ParametersForm;
import unnamed.TagService;

/**
 * The parameters form, the profile keys, night mode and the backlight.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParametersTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("46.5,6.6,50,0");
        Phone.paintUntil("the radar", p -> p.shows("DATA"));
    }

    private static Form openProfile(int profile) throws Exception {
        Phone.command("Menu");
        Phone.choose("Parameters");
        Phone.choose("Profile " + profile);
        return (Form) Phone.current();
    }

    private static String text(Form form, int item) {
        return ((TextField) form.get(item)).getString();
    }

    private static int choice(Form form, int item) {
        return ((ChoiceGroup) form.get(item)).getSelectedIndex();
    }

    @Test
    public void a_parametersAreStoredForTheProfileAndTakeEffect() throws Exception {
        Form form = openProfile(2);
        assertEquals("Parameters (2)", form.getTitle());
        // Item 4 starts at 15 here and is later left at 15 when emptied.
        assertEquals("15", text(form, 4));
        assertEquals(1, choice(form, 7)); // 600 m
        ((TextField) form.get(0)).setString(" Driver ");
        ((TextField) form.get(1)).setString("Secret");
        ((TextField) form.get(2)).setString("1");
        ((TextField) form.get(3)).setString("300");
        ((TextField) form.get(4)).setString(""); // not a number: kept
        int[] choices = {1, 0, 4, 1, 2, 2}; // imperial, 30°, 0.30 mi, 50%, 20 s, always
        for (int i = 0; i < choices.length; i++) {
            ((ChoiceGroup) form.get(5 + i)).setSelectedIndex(choices[i], true);
        }
        Phone.command("OK");
        assertTrue(Phone.current() instanceof List);

        assertEquals("driver", ParametersForm.username);
        // 0.30 mi × 1609.344 m = 482.8 m, stored as 483.
        assertEquals(483, ParametersForm.radius);
        // Item 4 was cleared, and the empty text kept its old value of 15.
        assertEquals(15, ParametersForm.vertSpace);
        assertEquals(50, AlarmPlayer.getInstance().volume);
        Phone.choose("Speedometer");
        assertTrue(Phone.paint().shows("mph"));
        Phone.command("Back");

        // The flasher's private display is swapped for a FlashCounter, so each flash is recorded
        // instead of lighting a screen.
        BacklightFlasher flasher = (BacklightFlasher) Phone.field(FoxyTag.getInstance(), "flasher");
        FlashCounter counter = new FlashCounter();
        Field display = BacklightFlasher.class.getDeclaredField("display");
        display.setAccessible(true);
        display.set(flasher, counter);
        Phone.waitFor("two flashes", () -> {
            synchronized (counter) {
                return counter.flashes.size() >= 2;
            }
        });
        synchronized (counter) {
            // Each entry is read as a time at index 0 and a value at index 1; the value matches
            // the 300 typed into item 3.
            assertEquals(300, counter.flashes.get(1)[1]);
            long gap = counter.flashes.get(1)[0] - counter.flashes.get(0)[0];
            // Item 2 was set to 1, so flashes come about 1000 ms apart; the range leaves room for
            // timer drift.
            assertTrue("" + gap, gap >= 900 && gap < 1500);
        }
    }

    @Test
    public void b_theChoiceSurvivesARestart() throws Exception {
        Phone.restart();
        assertEquals("driver", ParametersForm.username);
        assertEquals(483, ParametersForm.radius);
        Form form = openProfile(2);
        assertEquals("secret", text(form, 1));
        assertEquals("1", text(form, 2));
        // Index 4 of item 7 is the 0.30 mi radius picked in test a.
        assertEquals(4, choice(form, 7));
        assertEquals(2, choice(form, 10));
        Phone.command("OK");
        // Returns to the radar, which test c expects to be showing.
        Phone.choose("Radar");
    }

    @Test
    public void c_profileKeysSwitchTheProfile() throws Exception {
        // Key 8 opens the profile menu, and key 3 then picks profile 3, whose values are checked
        // below.
        Phone.key(Canvas.KEY_NUM8);
        Phone.Painted p = Phone.paintUntil("the profile menu", q -> q.shows("Current profile: 2"));
        Phone.key(Canvas.KEY_NUM3);
        Phone.paintUntil("the radar", q -> !q.texts.toString().contains("profile"));
        // Profile 3 was never edited, so it shows 600 m, an empty name and 100 % volume; the
        // restart shows that the choice of profile is stored.
        assertEquals(600, ParametersForm.radius);
        assertEquals("", ParametersForm.username);
        assertEquals(100, AlarmPlayer.getInstance().volume);
        Phone.restart();
        assertEquals(600, ParametersForm.radius);
    }

    @Test
    public void d_nightModeIsRememberedAndFreezeShows() throws Exception {
        Phone.paintUntil("the radar", q -> q.shows("DATA"));
        Phone.key(Canvas.KEY_NUM9);
        // Night mode paints a black background, so pixel (1, 1) reads 0.
        Phone.paintUntil("night mode", q -> q.pixel(1, 1) == 0);
        Phone.restart();
        Phone.paintUntil("night mode", q -> q.shows("DATA") && q.pixel(1, 1) == 0);
        // Key 9 returns to day mode, then the star key freezes the radar.
        Phone.key(Canvas.KEY_NUM9);
        Phone.key(Canvas.KEY_STAR);
        FoxyTag app = FoxyTag.getInstance();
        // A second radar with a null menu and a null settings store; key 9 must still switch night
        // mode on without a store to write to.
        MapCanvas unstored = new MapCanvas(Phone.display(), null, null,
                (ParametersForm) Phone.field(app, "parametersForm"),
                (GpsReceiver) Phone.field(app, "gps"), (TagService) Phone.field(app, "tagService"));
        unstored.keyPressed(Canvas.KEY_NUM9); // a radar with no settings store
        assertEquals(Boolean.TRUE, Phone.field(unstored, "nightMode"));
        // Pixel (1, 1) reads white in day mode, and the " FROZEN " label appears.
        Phone.paintUntil("frozen day mode", q -> q.pixel(1, 1) == 0xFFFFFF
                && q.texts.toString().contains(" FROZEN "));
    }
}
