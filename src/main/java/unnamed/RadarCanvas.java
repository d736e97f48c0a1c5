/*
 * Radar demo screen. A background thread moves the own position north along longitude 0 once a
 * second and repaints. Each paint picks the demo points within three times rangeMeters and updates
 * two lists that persist between paints: points shown and points already alerted. It plays the
 * alarm when a point first comes within 15 seconds of travel, then draws the points relative to
 * the heading. Key presses 0 to 2 go to a 750 ms Debouncer that reports back through onKeyAction,
 * and those reports are drawn as short-lived markers at the centre.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
The radar canvas.
*/
public final class RadarCanvas extends Canvas
implements Runnable, CommandListener, KeyActionListener
{
	private Display display;
	private Displayable backScreen; // Screen to return to
	
	private Debouncer throttle;
	private Command alarmCommand; // Command to play a test alarm
	private Command backCommand;
	private volatile boolean stopped; // If true, request worker thread termination (ASAP)
	
	/**
	 * Written by the worker thread and read by paint on the UI thread.
	 */
	private double ownLatitude; // Latitude, degrees
	private double ownLongitude; // Longitude, degrees
	private double heading; // Current heading or orientation, degrees
	private double speedKmh; // Speed, km/h
	
	private Vector visiblePoints; // Vector<TrackPoint> of POI currently displayed
	private Vector alertedPoints; // Vector<TrackPoint> of POI that had already resulted in an alert
	private Vector keyEvents; // Vector<KeyMarker>
	
	private int rangeMeters; // Max range [m] for POI to be shown
	private LocalizedStrings strings;
	private Vector demoPoints; // Vector<TrackPoint> of POIs
	
	public RadarCanvas(Display display, Displayable backScreen)
	{
		this.display = display;
		this.backScreen = backScreen;
		strings = new LocalizedStrings("Demo");
		throttle = new Debouncer(750, this);
		
		{
			alarmCommand = new Command(strings.lookup("AlarmTest"), strings.lookup("AlarmTest2"), Command.ITEM, 0);
			addCommand(alarmCommand);
		}
		{
			backCommand = new Command(strings.lookup("Back"), Command.ITEM, 0);
			addCommand(backCommand);
		}
		setCommandListener(this);
		rangeMeters = 200;
		visiblePoints = new Vector();
		alertedPoints = new Vector();
		keyEvents = new Vector();
		demoPoints = new Vector();
		// Latitude 0.005 is about 556 m north of the start, so this point is inside the 600 m
		// visibility limit from the first frame.
		demoPoints.addElement(new TrackPoint(0.005, 0.000, "F", 0));
		demoPoints.addElement(new TrackPoint(0.013, 0.000, "M", 0));
		demoPoints.addElement(new TrackPoint(0.015, 0.000, "G", 0));
		demoPoints.addElement(new TrackPoint(0.018, 0.000, "F", 0));
		
		Thread thread = new Thread(this);
		thread.start();
		display.setCurrent(this);
	}
	
	public final void run()
	{
		speedKmh = 120;
		heading = 0;
		ownLongitude = 0;
		// The loop variable shadows the field, and the field is updated from it on each pass; the
		// loop ends once the back command sets stopped.
		for (double ownLatitude = 0; !stopped;)
		{
			// Each second adds 3e-4 degrees, about 33 m, which matches the 120 km/h set above.
			// After the value passes 0.02, about 67 steps, it restarts at 0, so the demo points
			// come around again.
			ownLatitude = ownLatitude > 2e-2 ? 0 : ownLatitude + 6e-4 / 2;
			this.ownLatitude = ownLatitude;
			repaint();
			
			try {Thread.sleep(1000);} catch (Exception e) {}
		}
		
		System.out.println("Demo.run: finished execution");
	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command.equals(alarmCommand))
		{
			AlarmPlayer.getInstance().play(false);
		}
		if (command.equals(backCommand))
		{
			// The worker sees this flag within its one-second sleep and ends.
			stopped = true;
			display.setCurrent(backScreen);
		}
	}
	
	/**
	Called when the screen needs to be repainted.
	@param graphics Graphics interface to use
	*/
	public final void paint(Graphics graphics)
	{
		int width = getWidth();
		int height = getHeight();
		
		// Clear background
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, width, height);
		
		// Compute center and radii of radar circles
		final int centerX = width / 2;
		// The bottom 30 px are left for the status text. For example, 240x320 gives a center of
		// (120,145), radius 110 and rings of 73, 36 and 13.
		final int centerY = (height - 30) / 2;
		final int radius = Math.min(centerX, centerY) - 10;
		final int radius23 = radius * 2 / 3;
		final int radius13 = radius / 3;
		final int radius18 = radius / 8;
		
		// Draw circle and lines
		{
			graphics.setColor(150, 150, 200);
			graphics.drawArc(centerX - radius, centerY - radius, 2 * radius, 2 * radius, 0, 360);
			graphics.drawArc(centerX - radius23, centerY - radius23, 2 * radius23, 2 * radius23, 0, 360);
			graphics.drawArc(centerX - radius13, centerY - radius13, 2 * radius13, 2 * radius13, 0, 360);
			graphics.drawArc(centerX - radius18, centerY - radius18, 2 * radius18, 2 * radius18, 0, 360);
			graphics.drawArc(centerX - radius18 - 1, centerY - radius18 - 1, 2 * radius18 + 2, 2 * radius18 + 2, 0, 360);
			graphics.drawLine(centerX, centerY - radius, centerX, centerY + radius);
			graphics.drawLine(centerX - radius, centerY, centerX + radius, centerY);
			{
				// 0.707107 is cos 45°, so the two lines run to the upper-right and upper-left at
				// 45°.
				int x2 = (int) (radius * 0.707107);
				graphics.drawLine(centerX, centerY, centerX + x2, centerY - x2);
				graphics.drawLine(centerX, centerY, centerX - x2, centerY - x2);
			}
		}
		
		// Show "simulation" text
		{
			graphics.setColor(255, 0, 0);
			graphics.setFont(TextGeoUtils.boldFont);
			graphics.drawString(strings.lookup("DEMO"), 2, height - ParametersForm.vertSpace, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		Vector visibles = new Vector();
		
		// Build POI list
		{
			for (int t = 0; t < demoPoints.size(); t++)
			{
				TrackPoint point = (TrackPoint) demoPoints.elementAt(t);
				double distance = TextGeoUtils.haversineDistance(point.latitude, point.longitude, ownLatitude, ownLongitude);
				// With the default 200 m this accepts points closer than 600 m, which is the outer
				// ring in the scaling used below.
				if (distance < 3 * rangeMeters)
				{
					visibles.addElement(point);
				}
			}
		}
		
		// Show current state and unit
		{
			graphics.setFont(TextGeoUtils.plainFont);
			graphics.setColor(0, 0, 255);
			graphics.drawString(strings.lookup("State:"), 2, height, Graphics.BOTTOM | Graphics.LEFT);
			
			int x = TextGeoUtils.plainFont.stringWidth(strings.lookup("State:")) + 9;
			graphics.setFont(TextGeoUtils.boldFont);
			graphics.setColor(0, 150, 0);
			graphics.drawString("GPS", x, height, Graphics.BOTTOM | Graphics.LEFT);
			x += TextGeoUtils.boldFont.stringWidth("GPS") + 7;
			graphics.drawString("DATA", x, height, Graphics.BOTTOM | Graphics.LEFT);
			x += TextGeoUtils.boldFont.stringWidth("DATA") + 7;
			
			// The speed text is fixed and does not follow speedKmh.
			if (ParametersForm.units == 0)
			{
				graphics.drawString("120 km/h", x, height, Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				graphics.drawString("75 mph", x, height, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		
		// Clean up history of visible POI
		{
			// Add newly visible POI
			for (int t = 0; t < visibles.size(); t++)
			{
				TrackPoint point = (TrackPoint) visibles.elementAt(t);
				// Points already in the list are not added again, so it holds no duplicates.
				if (!containsPoint(visiblePoints, point) && isGpsReady() && isDataReady()) visiblePoints.addElement(point);
			}
			// Remove newly non-visible POI
			for (int t = visiblePoints.size() - 1; t >= 0; t--)
			{
				if (!containsPoint(visibles, (TrackPoint) visiblePoints.elementAt(t))) visiblePoints.removeElementAt(t);
			}
		}
		
		// Clean up history of POI-related alerts
		{
			// Add newly alerted POI with audio notification
			for (int t = 0; t < visibles.size(); t++)
			{
				TrackPoint point = (TrackPoint) visibles.elementAt(t);
				// A point alarms once when it comes within 500 m (15 × 120 / 3.6). It stays in
				// alertedPoints until it leaves the 600 m set, so it alarms again only after
				// leaving that set and coming back.
				if (!containsPoint(alertedPoints, point) && isGpsReady() && isDataReady() && isInRange(point))
				{
					alertedPoints.addElement(point);
					AlarmPlayer.getInstance().play(false);
				}
			}
			// Remove newly non-alerted POI with audio notification
			for (int t = alertedPoints.size() - 1; t >= 0; t--)
			{
				if (!containsPoint(visibles, (TrackPoint) alertedPoints.elementAt(t)))
					alertedPoints.removeElementAt(t);
			}
		}
		
		// Show all visible POI
		{
			for (int t = 0; t < visiblePoints.size(); t++)
			{
				TrackPoint point = (TrackPoint) visiblePoints.elementAt(t);
				double distance = TextGeoUtils.haversineDistance(ownLatitude, ownLongitude, point.latitude, point.longitude);
				double azimuth = TextGeoUtils.bearing(ownLatitude, ownLongitude, point.latitude, point.longitude);
				// Makes the angle relative to the heading; for example, a bearing of 10 with
				// heading 350 gives 20.
				azimuth = (azimuth - heading + 360) % 360; // get azimuth compared to current heading
				// Maps rangeMeters to a third of the radius: 200 m lands on the inner third ring
				// and 600 m on the outer circle.
				int x = TextGeoUtils.polarToX(distance * radius / 3 / rangeMeters, azimuth);
				int y = TextGeoUtils.polarToY(distance * radius / 3 / rangeMeters, azimuth);
				graphics.setColor(255, 0, 0);
				// Polar y points up while screen y grows downward, so y is subtracted.
				graphics.fillArc(centerX + x - 6, centerY - y - 6, 12, 12, 0, 360);
				if (point.type.equals("M")) // P : fill with black
				{
					graphics.setColor(0, 0, 0);
					graphics.fillArc(centerX + x - 2, centerY - y - 2, 4, 4, 0, 360);
				}
				if (point.type.equals("G")) // P : fill with white
				{
					graphics.setColor(255, 255, 255);
					graphics.fillArc(centerX + x - 2, centerY - y - 2, 4, 4, 0, 360);
				}
			}
		}
		
		// Clean up old key events
		{
			for (int t = keyEvents.size() - 1; t >= 0; t--)
			{
				KeyMarker marker = (KeyMarker) keyEvents.elementAt(t);
				// Markers older than 7 seconds are dropped before drawing.
				if (System.currentTimeMillis() - marker.timeMillis > 7000)
				{
					keyEvents.removeElementAt(t);
				}
			}
		}
		
		// Show key events
		{
			for (int t = 0; t < keyEvents.size(); t++)
			{
				KeyMarker marker = (KeyMarker) keyEvents.elementAt(t);
				final int what = marker.kind;
				if (what == 0) // kind 0: green
				{
					graphics.setColor(0, 150, 0);
				}
				else // any other kind: red
				{
					graphics.setColor(255, 0, 0);
				}
				// A negative length draws the spike upward from the centre, for kinds 0, 1 and 2.
				// Kinds 11 and 22 flip it downward.
				int length = -14; // Length of indicator "spike"
				if (what == 11 || what == 22) length = 14;
				graphics.fillArc(centerX - 6, centerY - 6, 12, 12, 0, 360);
				graphics.drawLine(centerX - 1, centerY, centerX - 1, centerY + length);
				graphics.drawLine(centerX, centerY, centerX, centerY + length);
				graphics.drawLine(centerX + 1, centerY, centerX + 1, centerY + length);
				if (what == 2 || what == 22) // make core black
				{
					graphics.setColor(0, 0, 0);
					graphics.fillArc(centerX - 2, centerY - 2, 4, 4, 0, 360);
				}
			}
		}
	}
	
	public final void onKeyAction(int keyCode, int state)
	{
		// Key 0 only makes a marker in states 1 and 3. Keys 1 and 2 in state 3 add both a kind 1
		// or 2 marker and a kind 11 or 22 marker.
		if (state == 1 || state == 3)
		{
			if (keyCode == Canvas.KEY_NUM0) keyEvents.addElement(new KeyMarker(0));
			else if (keyCode == Canvas.KEY_NUM1) keyEvents.addElement(new KeyMarker(1));
			else if (keyCode == Canvas.KEY_NUM2) keyEvents.addElement(new KeyMarker(2));
		}
		if (state == 2 || state == 3)
		{
			if (keyCode == Canvas.KEY_NUM1) keyEvents.addElement(new KeyMarker(11));
			if (keyCode == Canvas.KEY_NUM2) keyEvents.addElement(new KeyMarker(22));
		}
		repaint();
	}
	
	public final void keyPressed(int keyCode)
	{
		// Other keys are ignored, so only these three reach the Debouncer.
		if (keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2)
		{
			throttle.update(keyCode);
		}
	}
	
	private static boolean isGpsReady()
	{
		return true;
	}
	
	private static boolean isDataReady()
	{
		return true;
	}
	
	private boolean isInRange(TrackPoint point)
	{
		double distanceMeters = TextGeoUtils.haversineDistance(point.latitude, point.longitude, ownLatitude, ownLongitude);
		// Within the distance covered in 15 seconds at the current speed
		return (distanceMeters < 15 * speedKmh / 3.6);
	}
	
	/**
	 * Equality is by toString(): coordinates rounded to five decimals, plus type and heading.
	 */
	private static boolean containsPoint(Vector vector, TrackPoint point)
	{
		for (int t = 0; t < vector.size(); t++)
		{
			TrackPoint elem = (TrackPoint) vector.elementAt(t);
			if (elem.toString().equals(point.toString())) return true;
		}
		return false;
	}
}
