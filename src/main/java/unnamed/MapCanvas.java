/*
 * Draws a heading-up radar of tags found around the current GPS position, sounds an alarm as tags
 * come within reach, and posts new tags from number keys. GPS updates only trigger a repaint, and
 * paint does most of the work. It reads gps.fields and passes through the exit, profile menu,
 * waiting-for-fix, server message and server init screens. It then refreshes the
 * tagsShown/tagLabels and alarmedTags lists from server.pointsWithin and draws them. Keys 0, 1 and
 * 2 go to a Debouncer built with this canvas as its listener. onKeyAction then posts tags and adds
 * KeyMarker entries, which paint shows for seven seconds.
 */
package unnamed;

import foxytag.FoxyTag;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class MapCanvas extends Canvas
        implements GpsListener, CommandListener, KeyActionListener {

    private Display display;
    private Displayable parentScreen;

    private PersistentStore settings;
    private ParametersForm profile;

    private GpsReceiver gps;
    private TagService server;
    private Debouncer keyRepeater;

    private Command detailsCommand, paramsCommand;
    private Command alarmCommand, updateCommand, menuCommand;

    private boolean nightMode; // draw on a black background

    /**
     * Position values copied from the GPS fields in paint; they keep their old values while
     * frozen.
     */
    private double latitude, longitude, heading, speed;
    /**
     * hasFix latches after the first complete fix; gpsOk and dataOk describe the latest paint.
     */
    private boolean hasFix, dataOk, gpsOk;

    // elements are actually of type TrackPoint,
    private Vector tagsShown; // have already been shown since fetch
    /**
     * Labels at the same indices as tagsShown, each a decimal number held as a String.
     */
    private Vector tagLabels;
    // elements are actually of type TrackPoint,
    private Vector alarmedTags; // have already been alarmed for when seen
    /**
     * KeyMarker entries added by onKeyAction and removed by paint after seven seconds.
     */
    private Vector keyMarks;

    private boolean showNumbers; // show PZ numbers
    private int minSpeed; // minimum speed to post a tag

    private boolean debug; // false unless user 'debug'
    private LocalizedStrings localizer;

    /**
     * Set when the server answers OK_INIT; until then every paint sends init again.
     */
    private boolean initialized;

    private Image splashImage;

    /**
     * While true, paint stops copying GPS data into the position fields.
     */
    private boolean frozen;
    /**
     * 0 is normal, 1 blanks the screen on the next paint, and 2 closes the application on the
     * paint after that.
     */
    private int exitState;
    /**
     * Set by key 8; the next key press clears it.
     */
    private boolean inProfileMenu;

    /**
     * Time of the last ghost-tag alarm, used to space such alarms 15 seconds apart.
     */
    private long lastAlarmTime;

    /**
     * These three are set when the debug parameter form is built and are read when its OK command
     * arrives.
     */
    private Command okCommand;
    private ChoiceGroup showNumbersChoice;
    private TextField minSpeedField;

    /**
     * Registers for GPS updates before the rest is set up, so onDataChanged may request a repaint
     * while the constructor still runs; the canvas is not made current here.
     */
    public MapCanvas(Display display, Displayable parentScreen,
            PersistentStore settings, ParametersForm profile,
            GpsReceiver gps, TagService server) {
        this.display = display;
        this.parentScreen = parentScreen;
        this.settings = settings;
        this.profile = profile;
        this.gps = gps;
        gps.addListener(this);
        this.server = server;
        localizer = new LocalizedStrings("FoxyTagDisp");

        // The Debouncer gets this canvas as its listener, which is how onKeyAction receives the
        // key codes fed to it in keyPressed.
        keyRepeater = new Debouncer(750, this);

        // Debug mode depends only on the profile's user name; it adds the update, details and
        // parameter commands and keeps the stored number and speed settings.
        debug = profile.username.equals("debug");

        // test alarm
        alarmCommand = new Command(localizer.lookup("AlarmTest"),
                localizer.lookup("AlarmTest2"), Command.ITEM, 0);
        addCommand(alarmCommand);
        menuCommand = new Command(localizer.lookup("Menu"), Command.ITEM, 0);
        addCommand(menuCommand);
        updateCommand = new Command("UpdatePZ", "Update PZ", Command.ITEM, 0);
        if (debug) {
            addCommand(updateCommand);
        }
        detailsCommand = new Command("Details", Command.ITEM, 0);
        if (debug) {
            addCommand(detailsCommand);
        }
        paramsCommand = new Command("Params2", Command.ITEM, 0);
        if (debug) {
            addCommand(paramsCommand);
        }

        setCommandListener(this);

        // A null settings store is allowed; every read and write checks for it, and then night
        // mode and numbers stay off.
        if (settings != null) {
            nightMode = settings.getInt("FoxyTagDisp.nightMode") == 1;
        }

        if (settings != null) {
            showNumbers = settings.getInt("FoxyTagDisp.showNumber") == 1;
        }

        // A stored value equal to Integer.MIN_VALUE, like having no store at all, falls back to a
        // minimum speed of 0.
        minSpeed = Integer.MIN_VALUE;
        if (settings != null) {
            minSpeed = settings.getInt("FoxyTagDisp.speedMinimumPost");
        }
        if (minSpeed == Integer.MIN_VALUE) {
            // the default is 20 debug off, 0 debug on
            minSpeed = 0;
        }

        tagsShown = new Vector();
        tagLabels = new Vector();
        alarmedTags = new Vector();
        keyMarks = new Vector();

        // Outside debug mode the stored values are overridden: numbers are hidden and tags can be
        // posted only at a rounded speed of 20 or more.
        if (!debug) {
            showNumbers = false;
            minSpeed = 20;
        }

        // If loading fails, splashImage stays null, yet paint draws it on every waiting screen.
        try {
            // Load the splash image
            splashImage = Image.createImage("/splash.png");
        } catch (IOException e) {
            System.out.println("FoxyTagDisp.FoxyTagDisp: Could not load "
                    + "the images: " + e);
            return;
        }
    }

    /**
     * Called by a GPS receiver when new data is available.
     */
    public final void onDataChanged() {
        repaint();
    }

    /**
     * Reacts to user commands.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c.equals(alarmCommand)) {
            AlarmPlayer.getInstance().play(false);
        }
        if (c.equals(menuCommand)) {
            display.setCurrent(parentScreen);
        }
        if (c.equals(updateCommand)) {
            server.updatePz();
        }
        // Builds one line per shown tag from the parallel tagsShown and tagLabels vectors: label
        // "3", type "F" and heading 120 give "3: F 120". The lines are sorted by their numeric
        // prefix and listed in one colour.
        if (c.equals(detailsCommand)) {
            String info[] = new String[tagsShown.size()];
            for (int i = 0; i < tagsShown.size(); i++) {
                TrackPoint pz = (TrackPoint) tagsShown.elementAt(i);
                String pzLabel = (String) tagLabels.elementAt(i);
                info[i] = pzLabel + ": " + pz.type + " " + pz.heading;
            }
            TextGeoUtils.sortByNumericPrefix(info);

            int colors[] = new int[info.length];
            for (int i = 0; i < info.length; i++) {
                colors[i] = TextGeoUtils.palette[1];
            }
            new PagedListCanvas(info, colors, profile.vertSpace,
                    display, this);
        }
        // A fresh form is built each time, and its controls are kept in fields for the OK branch.
        // The form uses this canvas as its listener, so OK arrives back in this method.
        if (c.equals(paramsCommand)) {
            Form form = new Form("Parameters (debug)");
            showNumbersChoice = new ChoiceGroup("", Choice.MULTIPLE);
            showNumbersChoice.append("Show numbers", null);
            showNumbersChoice.setSelectedIndex(0, showNumbers);
            form.append(showNumbersChoice);
            minSpeedField = new TextField("Minimum speed to post a tag [km/h]:",
                    "" + minSpeed, 8, TextField.NUMERIC);
            form.append(minSpeedField);
            okCommand = new Command("OK", Command.ITEM, 0);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
        // okCommand stays null until the form has been opened once. Text that does not parse
        // resets the minimum speed to 20 and shows that value; both settings are then saved and
        // the map shown again.
        if (c.equals(okCommand)) {
            showNumbers = showNumbersChoice.isSelected(0);
            try {
                minSpeed = Integer.parseInt(minSpeedField.getString());
            } catch (NumberFormatException e) {
                minSpeed = 20;
                minSpeedField.setString("" + minSpeed);
            }
            if (settings != null) {
                settings.putInt("FoxyTagDisp.showNumber",
                        (showNumbers ? 1 : 0));
                settings.putInt("FoxyTagDisp.speedMinimumPost", minSpeed);
            }
            display.setCurrent(this);
        }
    }

    /**
     * Draws the whole screen on the given graphics.
     */
    public final void paint(Graphics g) {
        // Exit and the profile menu are handled first; only after them does paint copy GPS fields,
        // unless frozen, into the fields that onKeyAction and the match helpers also read.
        int w = getWidth(), h = getHeight();

        // Exit takes two paints: the first blanks the screen and moves to state 2, and the next
        // calls the application's destroyApp.
        if (exitState == 1) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, w, h);
            exitState = 2;
            return;
        }
        if (exitState == 2) {
            FoxyTag.getInstance().destroyApp(true);
            return;
        }

        // The profile menu replaces the map until keyPressed gets the next key.
        if (inProfileMenu) {
            if (nightMode) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, w, h);

            g.setColor(0, 0, 255);
            g.setFont(TextGeoUtils.plainFont);
            g.drawString(localizer.lookup("Current profile:") + " "
                    + profile.profile, 2, 5 + profile.vertSpace * 0, 0);
            g.drawString(localizer.lookup("Press 1-5 to change"), 2,
                    5 + profile.vertSpace * 2, 0);
            g.drawString(localizer.lookup("or 0 to exit."), 2,
                    5 + profile.vertSpace * 3, 0);

            return;
        }

        // Fields 2 to 5 are read as latitude, longitude, speed and heading, and a null field
        // becomes NaN. gpsOk needs status 2 and all four values.
        if (!frozen) {
            String f[] = gps.fields;
            latitude = (f[2] != null) ? Double.parseDouble(f[2]) : Double.NaN;
            longitude = (f[3] != null) ? Double.parseDouble(f[3]) : Double.NaN;
            speed = (f[4] != null) ? Double.parseDouble(f[4]) : Double.NaN;
            heading = (f[5] != null) ? Double.parseDouble(f[5]) : Double.NaN;
            gpsOk = ((gps.getStatus() == 2)
                    && (!Double.isNaN(latitude)) && (!Double.isNaN(longitude))
                    && (!Double.isNaN(heading)) && (!Double.isNaN(speed)));
            // hasFix is never cleared here, so after the first good fix the map is drawn even when
            // gpsOk later turns false.
            if (gpsOk) {
                hasFix = true;
            }
        }


        // Fills the background in white
        g.setColor(255, 255, 255);
        // This white fill stays on the waiting and message screens; night mode repaints black only
        // once the map itself is drawn.
        g.fillRect(0, 0, w, h);

        g.setColor(0, 0, 255);

        // If there is no fix data, tell the user and return
        if (!hasFix) {
            g.drawImage(splashImage, w / 2, h / 2 - 15,
                    Graphics.VCENTER | Graphics.HCENTER);
            // Status 0 and 1 have their own texts; any other status, including 2 with a missing
            // field, shows the waiting text.
            if (gps.getStatus() == 0) {
                g.drawString(localizer.lookup("Connecting to the GPS..."),
                        2, h, Graphics.LEFT | Graphics.BOTTOM);
            } else if (gps.getStatus() == 1) {
                g.drawString(localizer.lookup("No GPS"),
                        2, h, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                g.drawString(localizer.lookup("Waiting for a fix..."),
                        2, h, Graphics.LEFT | Graphics.BOTTOM);
            }
            return;
        }

        // We have a fix, so paint the main screen

        // Check if there's a message waiting from the server
        String msg = server.nextMessage();
        // A null message or a plain OK lets drawing go on, and so does OK_INIT after it marks the
        // server initialized. Any other message ends this paint. KO texts are used as localization
        // keys and lead back to the parent screen, as ERR does, while INF and PUB lead back to
        // this canvas. substring(4) drops the three-letter prefix and its tab. Other prefixes only
        // show the notice.
        if ((msg != null) && (!msg.equals("OK"))) {
            if (msg.equals("OK_INIT")) {
                initialized = true;
            } else {
                // Display the message somehow
                g.drawImage(splashImage, w / 2, h / 2 - 15,
                        Graphics.VCENTER | Graphics.HCENTER);
                g.drawString(localizer.lookup("Got message from server"),
                        2, h, Graphics.LEFT | Graphics.BOTTOM);
                if (msg.startsWith("KO")) {
                    new MessageForm(display, parentScreen, localizer.lookup("Error"),
                            localizer.lookup(msg), localizer.lookup("OK"));
                } else if (msg.startsWith("ERR\t")) {
                    new MessageForm(display, parentScreen, localizer.lookup("Error"),
                            TextGeoUtils.unescapeNewlines(msg.substring(4)), localizer.lookup("OK"));
                } else if (msg.startsWith("INF\t")) {
                    new MessageForm(display, this, localizer.lookup("Information"),
                            TextGeoUtils.unescapeNewlines(msg.substring(4)), localizer.lookup("OK"));
                } else if (msg.startsWith("PUB\t")) {
                    new MessageForm(display, this, localizer.lookup("Publicity"),
                            TextGeoUtils.unescapeNewlines(msg.substring(4)), localizer.lookup("OK"));
                }
                return;
            }
        }
        // Until OK_INIT arrives, every paint calls sendInit again and shows the connecting screen.
        if (!initialized) {
            server.sendInit();
            g.drawImage(splashImage, w / 2, h / 2 - 15,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.drawString(localizer.lookup("Connecting to the server..."),
                    2, h, Graphics.LEFT | Graphics.BOTTOM);
            return;
        }

        // The compass is centred above a 30-pixel strip for the status line. For a 240 by 320
        // screen this gives cx 120, cy 145, radius 110 and inner rings of 36 and 73. With a
        // profile radius of 300 m, the fourth ring is 110*75/300 = 27 pixels, the screen size of
        // 75 m.
        int cx = w / 2, cy = (h - 30) / 2;
        int radius = Math.min(cx, cy) - 10;
        int radius2 = radius / 3;
        int radius3 = radius * 2 / 3;
        int radius4 = radius * 75 / profile.radius;

        // Draws the coordinate system for the screen
        g.setColor(150, 150, 200);
        // The night fill covers the white background and is drawn before the rings, so everything
        // after it stays visible.
        if (nightMode) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, w, h);
            g.setColor(60, 60, 120);
        }
        g.drawArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
        g.drawArc(cx - radius3, cy - radius3, 2 * radius3, 2 * radius3, 0, 360);
        g.drawArc(cx - radius2, cy - radius2, 2 * radius2, 2 * radius2, 0, 360);
        g.drawArc(cx - radius4, cy - radius4, 2 * radius4, 2 * radius4, 0, 360);
        g.drawArc(cx - radius4 - 1, cy - radius4 - 1, 2 * radius4 + 2,
                2 * radius4 + 2, 0, 360);
        g.drawLine(cx, cy - radius, cx, cy + radius);
        g.drawLine(cx - radius, cy, cx + radius, cy);
        // These lines mark deltaDir degrees on each side of straight up. With deltaDir 30 and
        // radius 110, redL = 55 and redH = 95, so the lines end at cx±55, cy-95.
        int redL = (int) (Math.cos(Math.toRadians(90 - profile.deltaDir)) * radius);
        int redH = (int) (Math.sin(Math.toRadians(90 - profile.deltaDir)) * radius);
        g.drawLine(cx, cy, cx + redL, cy - redH);
        g.drawLine(cx, cy, cx - redL, cy - redH);

        int unsent = server.countFresh();
        if (unsent > 0) {
            g.setColor(255, 0, 0);
            g.drawString(localizer.lookup("Unsent:") + " " + unsent,
                    w - 2, 0, Graphics.TOP | Graphics.RIGHT);
        }

        // An empty password shows a TEST banner one text line above the status line.
        if (profile.password.equals("")) {
            g.setFont(TextGeoUtils.boldFont);
            g.setColor(255, 0, 0);
            g.drawString(localizer.lookup("TEST"), 2, h -
                    profile.vertSpace, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (debug) {
            g.setFont(TextGeoUtils.boldFont);
            g.setColor(255, 0, 0);
            g.drawString("DEBUG", w - 2, h -
                    profile.vertSpace, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // pzNearby stays null without a good fix; the tag loops below run only when gpsOk is true.
        Vector pzNearby = null;
        if (gpsOk) {
            pzNearby = server.pointsWithin(latitude, longitude,
                    profile.radius);
        }

        // Shows the state icons
        g.setFont(TextGeoUtils.plainFont);
        g.setColor(0, 0, 255);
        g.drawString(localizer.lookup("State:"), 2, h,
                Graphics.LEFT | Graphics.BOTTOM);
        // Status words are laid out left to right by adding each drawn width plus a gap.
        int x = TextGeoUtils.plainFont.stringWidth(localizer.lookup("State:")) + 9;
        g.setFont(TextGeoUtils.boldFont);
        if (gpsOk) {
            g.setColor(0, 150, 0);
        } else {
            g.setColor(255, 0, 0);
        }
        g.drawString("GPS",
                x, h, Graphics.LEFT | Graphics.BOTTOM);
        x = x + TextGeoUtils.boldFont.stringWidth("GPS") + 7;
        // dataOk keeps its previous value while gpsOk is false, so DATA then shows the last known
        // state.
        if (gpsOk) {
            dataOk = server.isSettled(latitude, longitude,
                    profile.radius, 10);
        }
        if (dataOk) {
            g.setColor(0, 150, 0);
        } else {
            g.setColor(255, 0, 0);
        }
        g.drawString("DATA",
                x, h, Graphics.LEFT | Graphics.BOTTOM);
        x = x + TextGeoUtils.boldFont.stringWidth("DATA") + 7;
        if (gpsOk) {
            // This is the same rounded test onKeyAction uses, so the speed is red exactly when key
            // posts are ignored.
            if (TextGeoUtils.round(speed, 0) < minSpeed) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(0, 150, 0);
            }
            // units 0 shows km/h; any other value converts, e.g. 100 km/h * 0.621371 = 62.1 mph.
            if (profile.units == 0) {
                g.drawString(TextGeoUtils.formatFixed(speed, 0, 0) + " km/h", x,
                        h, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                g.drawString(TextGeoUtils.formatFixed(speed * .621371, 0, 0) + " mph", x,
                        h, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        g.setFont(TextGeoUtils.plainFont);

        // Below a speed of 5 the lists keep their contents, and no tags are drawn or alarmed.
        if (gpsOk && (speed >= 5)) {
            for (int i = 0; i < pzNearby.size(); i++) {
                TrackPoint tp = (TrackPoint) pzNearby.elementAt(i);
                // A nearby tag joins tagsShown once it matches both heading and bearing. It takes
                // the smallest free positive label: with 1 and 3 in use it gets 2.
                if ((!containsTag(tagsShown, tp))
                        && isHeadingMatch(tp) && isBearingMatch(tp)) {
                    tagsShown.addElement(tp);
                    int j = 1;
                    while (tagLabels.contains(j + "")) {
                        j++;
                    }
                    tagLabels.addElement(j + "");
                }
            }
            // Shown tags leave only when they drop out of pzNearby, not when they stop matching.
            // Both vectors lose the same index, and walking backwards keeps the remaining indices
            // valid.
            for (int i = tagsShown.size() - 1; i >= 0; i--) {
                if (!containsTag(pzNearby, (TrackPoint) tagsShown.elementAt(i))) {
                    tagsShown.removeElementAt(i);
                    tagLabels.removeElementAt(i);
                }
            }
            for (int i = 0; i < pzNearby.size(); i++) {
                TrackPoint tp = (TrackPoint) pzNearby.elementAt(i);
                // A tag alarms once while it stays nearby, and only within the distance covered in
                // alarmDelay at the current speed. For type G, ghostAlarm 2 alarms like any tag, 1
                // alarms only 15 s after the last ghost alarm, and any other value never alarms. A
                // tag that did not alarm is not recorded, so later paints try it again.
                if ((!containsTag(alarmedTags, tp))
                        && isHeadingMatch(tp) && isBearingMatch(tp)
                        && isInAlarmRange(tp)) {
                    // check "ghost" or unknown tag alarm criterion
                    boolean shallAlarm = false;
                    if (tp.type.equals("G") && profile.ghostAlarm != 2) {
                        if (profile.ghostAlarm == 1) {
                            if (System.currentTimeMillis() > lastAlarmTime + 15000) {
                                shallAlarm = true;
                                lastAlarmTime = System.currentTimeMillis();
                            }
                        }
                    } else {
                        shallAlarm = true;
                    }
                    if (shallAlarm) {
                        alarmedTags.addElement(tp);
                        AlarmPlayer.getInstance().play(false);
                    }
                }
            }
            // Removing tags that left pzNearby lets them alarm again if they come back within
            // range.
            for (int i = alarmedTags.size() - 1; i >= 0; i--) {
                if (!containsTag(pzNearby, (TrackPoint) alarmedTags.elementAt(i))) {
                    alarmedTags.removeElementAt(i);
                }
            }
            // Walking backwards draws earlier-shown tags last, on top of later ones.
            for (int i = tagsShown.size() - 1; i >= 0; i--) {
                TrackPoint pt = (TrackPoint) tagsShown.elementAt(i);
                // Calculates the position of that tag relative to the
                // current location, relative to the north, in degrees
                // distance: [m]; bearingTag: [degrees]
                double distance = TextGeoUtils.haversineDistance(latitude, longitude, pt.latitude, pt.longitude);
                double bearingFix, bearingTag = TextGeoUtils.bearing(latitude, longitude, pt.latitude, pt.longitude);
                // The bearing is made relative to the direction of travel, so the map turns with
                // the heading: a tag at 10° while heading 350° gives (10 - 350 + 360) % 360 = 20.
                bearingFix = (bearingTag - heading + 360) % 360;
                // Calculates the coordinates on the screen
                int px = TextGeoUtils.polarToX(distance * radius / profile.radius, bearingFix);
                int py = TextGeoUtils.polarToY(distance * radius / profile.radius, bearingFix);
                // Draws a dot for that tag on the screen
                g.setColor(255, 0, 0);
                g.fillArc(cx + px - 6, cy - py - 6, 12, 12, 0, 360);
                // A centre dot marks type M in black and type G in white; other types stay plain
                // red.
                if (pt.type.equals("M")) {
                    g.setColor(0, 0, 0);
                    g.fillArc(cx + px - 2, cy - py - 2, 4, 4, 0, 360);
                }
                if (pt.type.equals("G")) {
                    g.setColor(255, 255, 255);
                    g.fillArc(cx + px - 2, cy - py - 2, 4, 4, 0, 360);
                }
                if (showNumbers) {
                    g.setColor(255, 0, 0);
                    // Labels share index i with tagsShown, which is why both vectors are changed
                    // together above.
                    g.drawString((String) tagLabels.elementAt(i),
                            cx + px + 5, cy - py - 3, 0);
                }
            }
        }

        // remove key marks that are too old
        for (int i = keyMarks.size() - 1; i >= 0; i--) {
            KeyMarker km = (KeyMarker) keyMarks.elementAt(i);
            // This runs outside the gpsOk block, so old marks expire even without a fix.
            if (System.currentTimeMillis() - km.timeMillis > 7 * 1000) {
                keyMarks.removeElementAt(i);
            }
        }
        // draw key marks
        for (int i = 0; i < keyMarks.size(); i++) {
            KeyMarker km = (KeyMarker) keyMarks.elementAt(i);
            // Kinds come from onKeyAction: 0 is green and the others are red, 11 and 22 point
            // down, and 2 and 22 get a black dot. All marks sit at the centre, so newer marks
            // cover older ones.
            int pos = km.kind;
            if (pos == 0) {
                g.setColor(0, 150, 0);
            } else {
                g.setColor(255, 0, 0);
            }
            // draw the exclamation mark on screen
            int arrowDelta = -14; // default is arrow up
            if (pos == 11 || pos == 22) {
                arrowDelta = +14; // arrow down
            }
            g.fillArc(cx - 6, cy - 6, 12, 12, 0, 360);
            g.drawLine(cx - 1, cy, cx - 1, cy + arrowDelta);
            g.drawLine(cx, cy, cx, cy + arrowDelta);
            g.drawLine(cx + 1, cy, cx + 1, cy + arrowDelta);
            if (pos == 2 || pos == 22) {
                g.setColor(0, 0, 0);
                g.fillArc(cx - 2, cy - 2, 4, 4, 0, 360);
            }
        }

        // The map behind this banner uses the position read before freezing.
        if (frozen) {
            g.setColor(0, 0, 255);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("******************** " + localizer.lookup("FROZEN")
                    + " ********************",
                    cx, cy + 15, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Type 2 on key 0 starts the two-paint exit and skips the GPS and speed checks that every
     * other action needs.
     */
    public final void onKeyAction(int keyCode, int type) {
        if ((keyCode == Canvas.KEY_NUM0) && (type == 2)) {
            exitState = 1;
            repaint();
            return;
        }

        if (!gpsOk) {
            return;
        }
        // Below the rounded minimum speed keys do nothing, not even add a mark.
        if (TextGeoUtils.round(speed, 0) < minSpeed) {
            return;
        }

        // Type 3 runs both blocks, so keys 1 and 2 then post two tags each; key 0 posts only here.
        if ((type == 1) || (type == 3)) {
            int h = (int) TextGeoUtils.round(heading, 0);
            int v = (int) TextGeoUtils.round(speed, 0);
            if (keyCode == Canvas.KEY_NUM0) {
                keyMarks.addElement(new KeyMarker(0)); // camera
                server.postTag(latitude, longitude, "C", h, v);
            }
            if (keyCode == Canvas.KEY_NUM1) {
                keyMarks.addElement(new KeyMarker(1));
                server.postTag(latitude, longitude, "F", h, v);
            }
            if (keyCode == Canvas.KEY_NUM2) {
                keyMarks.addElement(new KeyMarker(2)); // motionless
                server.postTag(latitude, longitude, "M", h, v);
            }
        }
        if ((type == 2) || (type == 3)) {
            // The opposite direction is sent plus 1000: heading 350 gives (350 + 180) % 360 + 1000
            // = 1170.
            int h = ((int) TextGeoUtils.round(heading, 0) + 180) % 360 + 1000;
            int v = (int) TextGeoUtils.round(speed, 0);
            if (keyCode == Canvas.KEY_NUM1) {
                keyMarks.addElement(new KeyMarker(11));
                server.postTag(latitude, longitude, "F", h, v);
            }
            if (keyCode == Canvas.KEY_NUM2) {
                keyMarks.addElement(new KeyMarker(22)); // no motionless
                server.postTag(latitude, longitude, "M", h, v);
            }
        }
        repaint();
    }

    /**
     * While the profile menu is open any key closes it, and keys 1 to 5 also select profiles 1 to
     * 5; this relies on the MIDP key codes for 1 to 5 being consecutive.
     */
    public final void keyPressed(int keyCode) {
        if (inProfileMenu) {
            if ((keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM5)) {
                profile.selectProfile(keyCode - Canvas.KEY_NUM1 + 1);
            }
            inProfileMenu = false;
            repaint();
            return;
        }

        // Keys 0, 1 and 2 do nothing here directly; they are fed to the Debouncer and acted on in
        // onKeyAction.
        if ((keyCode == Canvas.KEY_NUM0) || (keyCode == Canvas.KEY_NUM1)
                || (keyCode == Canvas.KEY_NUM2)) {
            keyRepeater.update(keyCode);
        }
        if (keyCode == Canvas.KEY_NUM8) {
            inProfileMenu = true;
            repaint();
        }
        // Night mode is saved at once when a store exists.
        if (keyCode == Canvas.KEY_NUM9) {
            nightMode = !nightMode;
            if (settings != null) {
                settings.putInt("FoxyTagDisp.nightMode", (nightMode ? 1 : 0));
            }
            repaint();
        }
        // Freezing stops position updates in paint, so onKeyAction also posts with the frozen
        // position.
        if (keyCode == Canvas.KEY_STAR) {
            frozen = !frozen;
            repaint();
        }
    }

    /**
     * Checks if the heading of the user with that of the tag is within delta
     * degrees of each other. If this is the case, the tag bears some relation
     * with the current situation and might be displayed to the user.
     * @param pt the tag to check for.
     * @return true if the heading match, false otherwise.
     */
    private boolean isHeadingMatch(TrackPoint pt) {
        // A tag heading of -1 means no direction and always matches.
        // Otherwise the difference must be strictly less than deltaDir.
        boolean retval = false;
        int headingTag = pt.heading;
        if (headingTag == -1) {
            retval = true;
        } else {
            // The current heading is truncated to whole degrees first, so 359.8 counts as 359.
            int angle = TextGeoUtils.angularDistance(headingTag, (int) heading);
            if (angle < profile.deltaDir) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Checks if the bearing from the user to the tag is within delta degrees
     * of the current heading. If this is the case, the tag bears some relation
     * with the current situation and might be displayed to the user.
     * @param pt the tag to check for.
     * @return true if the bearing matches, false otherwise.
     */
    private boolean isBearingMatch(TrackPoint pt) {
        boolean retval = false;
        double bearing = TextGeoUtils.bearing(latitude, longitude, pt.latitude, pt.longitude);
        // A NaN bearing counts as a match, so such a tag passes this filter.
        if (Double.isNaN(bearing)) {
            retval = true;
        } else {
            int angle = TextGeoUtils.angularDistance((int) heading, (int) bearing);
            if (angle < profile.deltaDir) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * This procedure checks whether the <tt>pt</tt> tag is within alarm
     * distance from the current point.
     * @param pt the given PZ
     * @return true if the PZ is within the alarm radius, false if not
     */
    private boolean isInAlarmRange(TrackPoint pt) {
        boolean retval = false;
        double distance = TextGeoUtils.haversineDistance(pt.latitude, pt.longitude, latitude, longitude);
        // speed / 3.6 turns km/h into m/s, so the limit is the metres covered in alarmDelay
        // seconds: alarmDelay 10 at 90 km/h gives 250 m. At speed 0 no tag is in range.
        if (distance < profile.alarmDelay * speed / 3.6) {
            retval = true;
        }
        return retval;
    }

    /**
     * Checks if the <tt>tags</tt> list contains a tag equal to the tag
     * <tt>pt</tt>.
     * @param tags the list of tags to look into.
     * @param pt the tag to look for.
     * @return true if such a tag is found, false otherwise.
     */
    private static boolean containsTag(Vector tags, TrackPoint pt) {
        boolean retval = false;
        for (int i = 0; i < tags.size(); i++) {
            TrackPoint other = (TrackPoint) tags.elementAt(i);
            // Tags are equal when their toString texts match, so a different TrackPoint object
            // with the same text counts as already present.
            if (other.toString().equals(pt.toString())) {
                retval = true;
                break;
            }
        }
        return retval;
    }

}
