/*
 * Builds the app's services and screens on the first start and opens the radar. It then sends main
 * menu choices to the screen for each entry, and applies parameter changes to the flasher, the
 * alarm and the tag service. The settings store, GPS receiver and tag service are created once and
 * shared by every screen built here. startApp must run before commandAction, paramChanged or
 * destroyApp, since all three use fields that only startApp fills.
 */
package foxytag;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.AlarmPlayer;
import unnamed.BacklightFlasher;
import unnamed.CompassCanvas;
import unnamed.GpsDisplayCanvas;
import unnamed.GpsReceiver;
import unnamed.LocalizedStrings;
import unnamed.MapCanvas;
import unnamed.MenuItem;
import unnamed.ParametersForm;
import unnamed.PersistentStore;
import unnamed.RadarCanvas;
import unnamed.SpeedometerCanvas;
import unnamed.TagService;

/**
 * The MIDlet. It builds the screens and services once, opens the radar and joins the main menu
 * to the other screens. The tag server's address is the descriptor attribute Tag-Server-URL.
 */
public final class FoxyTag extends MIDlet implements CommandListener {

    /**
     * Set by each constructor call, so after a restart it points to the newest MIDlet; the tests
     * compare old and new values of it.
     */
    private static FoxyTag instance;

    private Display display;
    private PersistentStore settings;
    private ParametersForm parametersForm;
    private GpsReceiver gps;
    private TagService tagService;
    private BacklightFlasher flasher;
    private LocalizedStrings localizer;
    private List mainMenu;
    private MapCanvas mapCanvas;
    private MenuItem help;

    public FoxyTag() {
        instance = this;
    }

    /**
     * Returns the running instance.
     */
    public static FoxyTag getInstance() {
        return instance;
    }

    public final void startApp() {
        // A display already exists only when startApp runs again after a pause. Re-showing the
        // current screen resumes where the user was instead of building everything twice.
        if (display != null) {
            display.setCurrent(display.getCurrent());
            return;
        }
        display = Display.getDisplay(this);
        // Must come before the ParametersForm, which is given this store.
        settings = new PersistentStore("Settings");
        parametersForm = new ParametersForm(settings, this,
                getAppProperty("Pending-Link"));
        gps = new GpsReceiver();
        gps.connect();
        // Scans reach 5000 m, so even the 1200 m radius stays well inside the scanned area, and
        // they are repeated at least every 60 s.
        tagService = new TagService(getAppProperty("Tag-Server-URL"));
        tagService.configure(5000, 5000, 60);
        // These static ParametersForm values are read only after the ParametersForm has been built
        // from the settings, so their order here matters.
        flasher = new BacklightFlasher(display, ParametersForm.flashDelay,
                ParametersForm.flashDuration);
        AlarmPlayer.getInstance().setSource("/alarm.wav", "audio/x-wav");
        AlarmPlayer.getInstance().volume = ParametersForm.alarmVolume;

        localizer = new LocalizedStrings("FoxyTag");
        // IMPLICIT makes a selection fire List.SELECT_COMMAND, which commandAction waits for; the
        // append order fixes the indices 0 to 7 that its switch uses.
        mainMenu = new List(localizer.lookup("Menu"), List.IMPLICIT);
        mainMenu.append(localizer.lookup("Radar"), null);
        mainMenu.append(localizer.lookup("Parameters"), null);
        mainMenu.append(localizer.lookup("GPS"), null);
        mainMenu.append(localizer.lookup("Compass"), null);
        mainMenu.append(localizer.lookup("Speedometer"), null);
        mainMenu.append(localizer.lookup("Demo"), null);
        mainMenu.append(localizer.lookup("Help"), null);
        mainMenu.append(localizer.lookup("Exit"), null);
        mainMenu.setCommandListener(this);
        // A two-level help tree: Radar keys holds Posting and Other keys, beside About.
        help = new MenuItem(localizer.lookup("Help"), new MenuItem[] {
            new MenuItem(localizer.lookup("Radar keys"), new MenuItem[] {
                new MenuItem(localizer.lookup("Posting"), localizer.lookup("HelpPosting")),
                new MenuItem(localizer.lookup("Other keys"), localizer.lookup("HelpKeys"))
            }),
            new MenuItem(localizer.lookup("About"), localizer.lookup("HelpAbout"))
        });

        // Built last because it takes the menu, the store, the form, the GPS and the tag service
        // made above.
        mapCanvas = new MapCanvas(display, mainMenu, settings, parametersForm,
                gps, tagService);
        display.setCurrent(mapCanvas);
    }

    public final void pauseApp() {
    }

    /**
     * Saves the settings, stops the workers and ends the MIDlet.
     */
    public final void destroyApp(boolean unconditional) {
        settings.save();
        tagService.save();
        flasher.stop();
        notifyDestroyed();
    }

    /**
     * Called by ParametersForm when a profile is chosen or edited: applies the values this MIDlet
     * holds and saves the settings. The screens read the others from ParametersForm.
     */
    public final void paramChanged(boolean usernameChanged, boolean passwordChanged,
            boolean flashDelayChanged, boolean flashDurationChanged,
            boolean vertSpaceChanged, boolean unitsChanged, boolean deltaDirChanged,
            boolean radiusChanged, boolean alarmVolumeChanged,
            boolean alarmDelayChanged, boolean ghostAlarmChanged) {
        // Only flags for values this class holds are acted on; the others are ignored here.
        if (flashDelayChanged) {
            flasher.seconds = ParametersForm.flashDelay;
        }
        if (flashDurationChanged) {
            flasher.level = ParametersForm.flashDuration;
        }
        if (alarmVolumeChanged) {
            AlarmPlayer.getInstance().volume = ParametersForm.alarmVolume;
        }
        // New credentials need a fresh login, and the forced update makes the next pointsWithin
        // call scan again under that user.
        if (usernameChanged || passwordChanged) {
            tagService.sendInit();
            tagService.updatePz();
        }
        // Saved on every call, even when no flag is set.
        settings.save();
    }

    /**
     * Opens the screen of the chosen main menu entry.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c != List.SELECT_COMMAND) {
            return;
        }
        // The cases must follow the append order above; index 7, Exit, falls to the default, and
        // so would any entry added after it.
        switch (mainMenu.getSelectedIndex()) {
        case 0:
            display.setCurrent(mapCanvas);
            break;
        case 1:
            parametersForm.show(display, mainMenu);
            break;
        case 2:
            // The GPS, compass, speedometer and demo screens are built anew on each choice, with
            // the display, the main menu and any values read at that moment.
            new GpsDisplayCanvas(display, mainMenu, gps, ParametersForm.vertSpace);
            break;
        case 3:
            new CompassCanvas(display, mainMenu, gps);
            break;
        case 4:
            new SpeedometerCanvas(display, mainMenu, gps, ParametersForm.units);
            break;
        case 5:
            new RadarCanvas(display, mainMenu);
            break;
        case 6:
            help.show(display, mainMenu, localizer.lookup("Select"),
                    localizer.lookup("Back"));
            break;
        default:
            // Ends the MIDlet through the same path as the platform's shutdown, so the settings
            // and tags are saved first.
            destroyApp(true);
        }
    }
}
