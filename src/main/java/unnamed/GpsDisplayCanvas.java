/*
 * Shows the GPS receiver's state and readings on a canvas and runs a small flow for searching and
 * choosing a GPS device. The constructor registers the canvas as a listener on the receiver and
 * makes it current. Each data-change callback then either repaints or, once a search has finished,
 * opens a device list. The commands move through Connect, an information form, OK (which starts
 * the search), then the device list and back. The searchInProgress flag carries state from the OK
 * command to the next callback in which GpsReceiver.isAvailable() reports false.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Canvas that displays the current GPS information.
 */
public final class GpsDisplayCanvas extends Canvas implements GpsListener, CommandListener {
	/**
	 * The lineSpacing argument is the vertical distance in pixels between the rows drawn by paint.
	 */
	public GpsDisplayCanvas(Display display, Displayable returnScreen, GpsReceiver gpsReceiver,
		int lineSpacing) {
		this.display = display;
		this.returnScreen = returnScreen;
		this.gpsReceiver = gpsReceiver;
		this.lineSpacing = lineSpacing;
        localizer = new LocalizedStrings("GPSDisp");
		searchInProgress = false;
        connectCommand = new Command(localizer.lookup("Connect"), Command.ITEM, 0);
        backCommand = new Command(localizer.lookup("Back"), Command.ITEM, 0);
		addCommand(connectCommand);
		addCommand(backCommand);
		setCommandListener(this);
		// Registering here means every data change from the receiver reaches onDataChanged until
		// the Back command removes this listener.
		gpsReceiver.addListener(this);
		display.setCurrent(this);
	}

	/**
	 * A callback from the receiver. Outside a search it only schedules a repaint. During a search,
	 * the first call in which isAvailable() is false ends the search and builds the device list
	 * instead of repainting.
	 */
	public final void onDataChanged() {
		if(searchInProgress == true) {
			if(GpsReceiver.isAvailable() == false) {
				searchInProgress = false;
				Vector deviceNames = GpsReceiver.getSatelliteList();
				// A null or empty device list shows an error alert that returns to this canvas,
				// and the search flag is already cleared.
				if(deviceNames == null || deviceNames.size() == 0) {
                    showError(localizer.lookup("No devices found"), this);
					return;
				}
				// The Vector elements are cast to String, so getSatelliteList must hold only
				// strings.
				String[] deviceStrings = new String[deviceNames.size()];
				for(int i = 0; i < deviceStrings.length; ++i)
					deviceStrings[i] = (String)deviceNames.elementAt(i);
                // IMPLICIT lets a direct selection arrive as List.SELECT_COMMAND, which
                // commandAction accepts alongside the Select command.
                deviceList = new List(localizer.lookup("Choose a GPS"), List.IMPLICIT, deviceStrings, null);
                selectCommand = new Command(localizer.lookup("Select"), Command.ITEM, 0);
				deviceList.addCommand(selectCommand);
                deviceBackCommand = new Command(localizer.lookup("Back"), Command.ITEM, 0);
				deviceList.addCommand(deviceBackCommand);
				deviceList.setCommandListener(this);
				display.setCurrent(deviceList);
				return;
			}
		}
		repaint();
	}

	/**
	 * The checks are separate ifs, not else-ifs. okCommand, selectCommand and deviceBackCommand
	 * stay null until their screens are built, and Object.equals(null) is false, so they cannot
	 * match earlier.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c.equals(connectCommand)) {
			gpsReceiver.resetProvider();
            Form infoForm = new Form(localizer.lookup("Information"));
            infoForm.append(localizer.lookup("text"));
            okCommand = new Command(localizer.lookup("OK"), Command.ITEM, 0);
			infoForm.addCommand(okCommand);
			infoForm.setCommandListener(this);
			display.setCurrent(infoForm);
		}
		// OK shows a placeholder form and arms the flag, so the next receiver callback with
		// isAvailable() false opens the device list.
		if(c.equals(okCommand)) {
            display.setCurrent(new Form(localizer.lookup("Searching...")));
			searchInProgress = true;
		}
		if(c.equals(backCommand)) {
			gpsReceiver.removeListener(this);
			display.setCurrent(returnScreen);
		}
		if(c.equals(selectCommand) || c == List.SELECT_COMMAND) {
			deviceList.getSelectedIndex();
			display.setCurrent(this);
		}
		if(c.equals(deviceBackCommand)) {
			display.setCurrent(this);
		}
	}

	/**
	 * When connected, each non-null field is drawn on its own row at y = 5 + lineSpacing * index.
	 * With lineSpacing 15, latitude (index 2) lands at y 35 and satellite count (index 8) at y
	 * 125.
	 */
	public final void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(0xFFFFFF); // white background
		g.fillRect(0, 0, w, h);
		g.setColor(0x0000FF);
		String[] gpsData = gpsReceiver.fields;
        // Status 0 and 1 replace the whole display with a single message at the bottom-left, and
        // none of the fields are drawn.
        if(gpsReceiver.getStatus() == 0) { // trying to connect
            g.drawString(localizer.lookup("Connecting GPS..."), 2, h, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
        if(gpsReceiver.getStatus() == 1) { // no connection
            g.drawString(localizer.lookup("No GPS"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
		// Only when all nine fields are null is "No data" shown. A single non-null field is enough
		// to draw its row.
		if(gpsData[0] == null && gpsData[1] == null && gpsData[2] == null && gpsData[3] == null
			&& gpsData[4] == null && gpsData[5] == null && gpsData[6] == null &&
			gpsData[7] == null && gpsData[8] == null) {
            g.drawString(localizer.lookup("No data"), 2, h, Graphics.BOTTOM | Graphics.LEFT);
			return;
		}
        if(gpsData[0] != null)
            g.drawString(localizer.lookup("Date:") + " " + gpsData[0], 2, 5, Graphics.TOP | Graphics.LEFT);
        if(gpsData[1] != null)
            g.drawString(localizer.lookup("Time:") + " " + gpsData[1], 2, 5 + lineSpacing * 1, Graphics.TOP | Graphics.LEFT);
        // Fields 2 to 6 are passed through Double.parseDouble, so they must hold decimal text.
        // Latitude and longitude use 5 as the last formatFixed argument, and speed, heading and
        // altitude use 0.
        if(gpsData[2] != null)
            g.drawString(localizer.lookup("Lat:") + " " + TextGeoUtils.formatFixed(Double.parseDouble(gpsData[2]), 0, 5),
                2, 5 + lineSpacing * 2, Graphics.TOP | Graphics.LEFT);
        if(gpsData[3] != null)
            g.drawString(localizer.lookup("Lon:") + " " + TextGeoUtils.formatFixed(Double.parseDouble(gpsData[3]), 0, 5),
                2, 5 + lineSpacing * 3, Graphics.TOP | Graphics.LEFT);
        if(gpsData[4] != null)
            g.drawString(localizer.lookup("Speed (km/h):") + " " + TextGeoUtils.formatFixed(Double.parseDouble(gpsData[4]), 0, 0),
                2, 5 + lineSpacing * 4, Graphics.TOP | Graphics.LEFT);
        if(gpsData[5] != null)
            g.drawString(localizer.lookup("Heading:") + " " + TextGeoUtils.formatFixed(Double.parseDouble(gpsData[5]), 0, 0),
                2, 5 + lineSpacing * 5, Graphics.TOP | Graphics.LEFT);
        if(gpsData[6] != null)
            g.drawString(localizer.lookup("Alt:") + " " + TextGeoUtils.formatFixed(Double.parseDouble(gpsData[6]), 0, 0),
                2, 5 + lineSpacing * 6, Graphics.TOP | Graphics.LEFT);
        if(gpsData[7] != null) // quality
            g.drawString(localizer.lookup("Quality:") + " " + gpsData[7], 2, 5 + lineSpacing * 7, Graphics.TOP | Graphics.LEFT);
        if(gpsData[8] != null)
            g.drawString(localizer.lookup("Num sat:") + " " + gpsData[8], 2, 5 + lineSpacing * 8, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A FOREVER timeout keeps the alert up until the user dismisses it. The display then switches
	 * to returnScreen.
	 */
	private void showError(String text, Displayable returnScreen) {
        Alert errorAlert = new Alert(localizer.lookup("Error"), text, null, AlertType.ERROR);
		errorAlert.setTimeout(Alert.FOREVER);
		display.setCurrent(errorAlert, returnScreen);
	}

	private Display display;
	private Displayable returnScreen;
	private GpsReceiver gpsReceiver;
	/**
	 * Set by the OK command and cleared in onDataChanged once a search result, or its absence, has
	 * been handled.
	 */
	private boolean searchInProgress;
    private Command connectCommand, backCommand, okCommand, selectCommand, deviceBackCommand;
	private int lineSpacing;
    private LocalizedStrings localizer;
	private List deviceList;
}
