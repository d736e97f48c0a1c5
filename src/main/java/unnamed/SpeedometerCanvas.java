package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A speedometer displayed on the phone screen.
 *
 */
public final class SpeedometerCanvas extends Canvas
    implements GpsListener, CommandListener
{
    private Display display;
    private Displayable previous;
    private GpsReceiver gps;
    private Command backCommand;
    private Image[] digits;
    private int units;
    private LocalizedStrings strings;

    /**
     * Creates a new speedometer that uses the data received by the specified
     * GPS receiver.
     *
     * @param display the application's Display object
     * @param previous the screen that was open before invoking this method
     * @param gps the receiver that generates the data to display
     * @param units the measurement units to use (0 for km/h, 1 for mph)
     */
    public SpeedometerCanvas(Display display, Displayable previous,
        GpsReceiver gps, int units)
    {
        this.display = display;
        this.previous = previous;
        this.gps = gps;
        this.units = units;
        digits = new Image[10];

        strings = new LocalizedStrings("Speedometer");
        backCommand = new Command(strings.lookup("Back"), Command.ITEM, 0);
        addCommand(backCommand);
        setCommandListener(this);

        try {
            for (int i = 0; i < 10; i++)
                digits[i] = Image.createImage("/digit" + i + ".png");
        } catch (IOException e) {
            System.out.println("Could not load the images: " + e);
            // If any digit image is missing, the canvas is never shown or registered as a
            // listener.
            return;
        }

        gps.addListener(this);
        display.setCurrent(this);
    }

    /**
     * Called by the GPS whenever its position changes.
     */
    public final void onDataChanged()
    {
        repaint();
    }

    /**
     * Called when the user presses the Done/Back button.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c.equals(backCommand)) {
            gps.removeListener(this);
            // The listener is removed first, so the hidden canvas gets no more repaint requests.
            display.setCurrent(previous);
        }
    }

    public final void paint(Graphics g)
    {
        final int w = getWidth();
        final int h = getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.setColor(0, 0, 255);

        // fields[4] holds the speed in km/h, as set by GpsReceiver.
        final String spd = gps.fields[4];

        if (gps.getStatus() == 0) {
            g.drawString(strings.lookup("Connecting GPS..."), 2, h,
                Graphics.BOTTOM | Graphics.LEFT);
            return;
        } else if (gps.getStatus() == 1) {
            g.drawString(strings.lookup("No GPS"), 2, h,
                Graphics.BOTTOM | Graphics.LEFT);
            return;
        } else if (spd == null) {
            g.drawString(strings.lookup("No data"), 2, h,
                Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        double val = Double.parseDouble(spd);
        if (units == 1) {
            // This converts km/h to mph. For example, 100 km/h becomes 62.1371 mph and displays as
            // 62.
            val *= 0.621371;
        }

        int valI = (int) val;
        // Rounds half up: 62.5 shows as 63, and 62.49 shows as 62.
        if (val - Math.floor(val) >= 0.5) valI++;

        final String str = "" + valI;
        final int strLen = str.length();

        // Render the speedometer
        final int leftX = (w - strLen * 32) / 2;
        final int topY = (h - 47) / 2;

        for (int i = 0; i < strLen; i++) {
            // Each character of str maps directly to its index in digits, from 0 to 9.
            final int thisDigit = Integer.parseInt(str.substring(i, i + 1));
            g.drawImage(digits[thisDigit], leftX + i * 32, topY, 0);
        }

        // The unit label sits 5 px right of the last digit, with its top 12 px above the bottom of
        // the digits.
        if (units == 0)
            g.drawString("km/h", leftX + strLen * 32 + 5, topY + 47 - 12, 0);
        else
            g.drawString("mph", leftX + strLen * 32 + 5, topY + 47 - 12, 0);
    }
}
