/*
 * Checks two ways out: key 0 pressed twice on the radar, and Exit in the main menu. Each time it
 * waits until the emulator's current MIDlet is no longer the instance that was running.
 */
package foxytag;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Key 0 pressed twice on the radar, and the menu's Exit, end the MIDlet.
 */
public class ExitTest {

    private static void waitForTheEnd() throws Exception {
        final FoxyTag midlet = FoxyTag.getInstance();
        // The instance is captured first, because a restart replaces FoxyTag's static instance.
        Phone.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void keyZeroTwiceAndTheMenuExit() throws Exception {
        Phone.start("46.5,6.6,50,0");
        Phone.paintUntil("the radar", p -> p.shows("DATA"));
        Phone.keys(Canvas.KEY_NUM0, 2);
        waitForTheEnd();
        // The first exit ended the MIDlet, so a new one must run before the menu can be used.
        Phone.restart();
        Phone.command("Menu");
        Phone.choose("Exit");
        waitForTheEnd();
    }
}
