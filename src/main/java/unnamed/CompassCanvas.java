package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Compass screen. It shows itself on creation and stops listening to the GPS when Back is pressed.
 */
public final class CompassCanvas extends Canvas implements GpsListener,
        CommandListener {

    private Display display;
    private Displayable parentScreen;

    private GpsReceiver gps;
    private LocalizedStrings localizer;
    private Command backCommand;

    public CompassCanvas(Display display, Displayable parentScreen,
            GpsReceiver gps) {
        this.display = display;
        this.parentScreen = parentScreen;
        this.gps = gps;
        this.localizer = new LocalizedStrings("Compass");
        backCommand = new Command(localizer.lookup("Back"), Command.ITEM, 0);
        addCommand(backCommand);
        setCommandListener(this);
        gps.addListener(this);
        display.setCurrent(this);
    }

    /**
     * Called by a <tt>GpsReceiver</tt> instance when new data is available for
     * this listener.
     */
    public final void onDataChanged() {
        repaint();
    }

    /**
     * Reacts to user commands.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c.equals(backCommand)) {
            // Removing the listener stops repaints while this screen is hidden.
            gps.removeListener(this);
            display.setCurrent(parentScreen);
        }
    }

    /**
     * Callback for your application to draw itself on the device display.
     * @param g the grahics to draw on.
     */
    public final void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        // Fills the background in white
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.setColor(0, 0, 255);

        // Fetch the GPS data
        String f[] = gps.fields;
        String headingStr = f[5];

        // If there is no fix data, tell the user and return
        if (gps.getStatus() == 0) {
            g.drawString(localizer.lookup("Connecting GPS..."), 2, h,
                    Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        if (gps.getStatus() == 1) {
            g.drawString(localizer.lookup("No GPS"), 2, h,
                    Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        if (headingStr == null) {
            g.drawString(localizer.lookup("No data"), 2, h,
                    Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        double heading = Double.parseDouble(headingStr);

        // We have a fix, so paint the main screen
        int cx = w / 2, cy = (h - 30) / 2;
        int radius = Math.min(cx, cy) - 10;

        // Draws the compass
        g.drawArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
        g.drawLine(cx, cy - radius, cx, cy + radius);
        g.drawLine(cx - radius, cy, cx + radius, cy);
        // The needle is angled 360-heading, the same offset MapCanvas gives north, so with the
        // travel direction up the red end marks north and the green end south.
        int px = TextGeoUtils.polarToX(radius, 360 - heading);
        int py = TextGeoUtils.polarToY(radius, 360 - heading);
        g.setColor(255, 0, 0);
        g.drawLine(cx, cy, cx + px, cy - py);
        g.fillArc(cx + px - 4, cy - py - 4, 8, 8, 0, 360);
        g.setColor(0, 180, 0);
        g.drawLine(cx, cy, cx - px, cy + py);
        g.fillArc(cx - px - 4, cy + py - 4, 8, 8, 0, 360);
        g.setColor(0, 0, 255);

        g.drawString(localizer.lookup("Current heading:") + " " +
                TextGeoUtils.formatFixed(heading, 0, 0) + "\u00B0", 2, h,
                Graphics.LEFT | Graphics.BOTTOM);
    }

}
