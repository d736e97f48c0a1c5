/*
 * Edits five numbered profiles of settings and keeps each in a PersistentStore under keys of the
 * form "Parameters.<name><profile>", with the current profile number under "Parameters.profile".
 * The active profile's values live in public static fields, which other code can read. The
 * constructor loads the stored profile but leaves the form fields empty. show() snapshots the
 * current values and opens a profile list. Choosing a profile calls selectProfile and then
 * populateForm, which fills the form and displays it. OK reads the form back, converts the choice
 * indexes into stored values, saves them, and passes FoxyTag one flag per setting telling whether
 * it differs from the snapshot.
 */
package unnamed;

import foxytag.FoxyTag;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ParametersForm extends Form implements CommandListener {
    public ParametersForm(PersistentStore settings, FoxyTag foxyTag, String pendingLink) {
        super("Parameters");
		this.settings = settings;
		this.foxyTag = foxyTag;
		this.pendingLink = pendingLink;

        strings = new LocalizedStrings("Parameters");
		setTitle(strings.lookup("title"));

        // The argument -1 makes loadProfile read the stored profile number instead of switching to
        // a given one.
        loadProfile(-1);

        usernameField = new TextField("Username: ", null, 20, TextField.ANY);
        append(usernameField);
        passwordField = new TextField("Password: ", null, 20, TextField.ANY);
        append(passwordField);

		flashDelayField = new TextField(strings.lookup("Flash delay (sec):")+" ", null, 6, TextField.NUMERIC);
        append(flashDelayField);
		flashDurationField = new TextField(strings.lookup("Flash duration (ms):")+" ", null, 9, TextField.NUMERIC);
        append(flashDurationField);
		vertSpaceField = new TextField(strings.lookup("Vertical space:")+" ", null, 5, TextField.NUMERIC);
        append(vertSpaceField);
		
		unitsGroup = new ChoiceGroup(strings.lookup("Unit system:"), Choice.POPUP);
        unitsGroup.append(strings.lookup("Metric"), null);
        unitsGroup.append(strings.lookup("Imperial"), null);
        append(unitsGroup);
		deltaDirGroup = new ChoiceGroup(strings.lookup("Delta direction:"), Choice.POPUP);
		// The order of the entries in each ChoiceGroup is fixed by the index-to-value mappings in
		// commandAction and populateForm, so any entry added or moved here must be changed in both
		// places.
		deltaDirGroup.append("30°", null);
        deltaDirGroup.append("45°", null);
        append(deltaDirGroup);
		radiusGroup = new ChoiceGroup(strings.lookup("Radius:"), Choice.POPUP);
		radiusGroup.append("300 "+strings.lookup("meters"), null);
		radiusGroup.append("600 "+strings.lookup("meters"), null);
		radiusGroup.append("900 "+strings.lookup("meters"), null);
		radiusGroup.append("1200 "+strings.lookup("meters"), null);
		radiusGroup.append("0.30 "+strings.lookup("miles"), null);
		radiusGroup.append("0.45 "+strings.lookup("miles"), null);
		radiusGroup.append("0.60 "+strings.lookup("miles"), null);
		append(radiusGroup);
		alarmVolumeGroup = new ChoiceGroup(strings.lookup("Alarm volume:"), Choice.POPUP);
		alarmVolumeGroup.append("25%", null);
		alarmVolumeGroup.append("50%", null);
		alarmVolumeGroup.append("75%", null);
		alarmVolumeGroup.append("100%", null);
		append(alarmVolumeGroup);
		alarmDelayGroup = new ChoiceGroup(strings.lookup("Alarm delay:"), Choice.POPUP);
		alarmDelayGroup.append("10 "+strings.lookup("seconds"), null);
		alarmDelayGroup.append("15 "+strings.lookup("seconds"), null);
		alarmDelayGroup.append("20 "+strings.lookup("seconds"), null);
		alarmDelayGroup.append("25 "+strings.lookup("seconds"), null);
		alarmDelayGroup.append("30 "+strings.lookup("seconds"), null);
		append(alarmDelayGroup);
		ghostAlarmGroup = new ChoiceGroup(strings.lookup("Ghost alarm:"), Choice.POPUP);
		ghostAlarmGroup.append(strings.lookup("OFF"), null);
		ghostAlarmGroup.append(strings.lookup("if > 15 sec."), null);
	    ghostAlarmGroup.append(strings.lookup("Always ON"), null);
		append(ghostAlarmGroup);
        
		okCommand = new Command(strings.lookup("OK"), Command.ITEM, 0);
        addCommand(okCommand);

        setCommandListener(this);
    }

    /** Shows the profile selection list. */
    public final void show(Display display, Displayable returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen;
		saveCurrentValues();
		
		profileList = new List(strings.lookup("Profiles"), List.IMPLICIT);
		for(int i = 1; i <=5; ++i)
			profileList.append(strings.lookup("Profile")+" "+i, null);
		// The list index is zero-based and profiles are numbered from 1, so profile 3 selects
		// index 2.
		profileList.setSelectedIndex(profile-1, true);
		selectCommand = new Command(strings.lookup("Select"), Command.ITEM, 0);
		profileList.addCommand(selectCommand);
		profileList.setCommandListener(this);
		
		display.setCurrent(profileList);
    }
	
	/** Activates the profile with the specified ID (1 ... 5) and notifies FoxyTag. */
	public final void selectProfile(int profileID) {
		saveCurrentValues();
		loadProfile(profileID);
		if(foxyTag != null)
			foxyTag.paramChanged(!username.equals(savedUsername), !password.equals(savedPassword),
			flashDelay != savedFlashDelay, 
			flashDuration != savedFlashDuration, vertSpace != savedVertSpace, units!=savedUnits,
			deltaDir!=savedDeltaDir, radius!=savedRadius, alarmVolume!=savedAlarmVolume,
			alarmDelay!=savedAlarmDelay, ghostAlarm!=savedGhostAlarm);
	}

    /**
     * The profile-selection branch converts the list index back to a profile number and then shows
     * the filled-in form. The OK branch writes the form back to the static fields and to the store
     * under the current profile number.
     */
    public final void commandAction(Command c, Displayable d) {
		if(c.equals(selectCommand) || c == List.SELECT_COMMAND) {
			selectProfile(profileList.getSelectedIndex() + 1);
			populateForm();
		}
		if (c.equals(okCommand)) {
			// Username and password are lowercased and trimmed before being compared with the
			// snapshot and stored.
			username=usernameField.getString().toLowerCase().trim();
			password=passwordField.getString().toLowerCase().trim();
			// If a numeric field does not parse, for example because it is empty, the
			// NumberFormatException is swallowed and the setting keeps its previous value.
			try{
				flashDelay = Integer.parseInt(flashDelayField.getString());
			}
			catch(NumberFormatException e){}
			try{
				flashDuration = Integer.parseInt(flashDurationField.getString());
			}
			catch(NumberFormatException e){}
			try{
				vertSpace = Integer.parseInt(vertSpaceField.getString());
			}
			catch(NumberFormatException e){}
			units=unitsGroup.getSelectedIndex();
			// Index 0 stores 30 and any other index stores 45.
			deltaDir=deltaDirGroup.getSelectedIndex()==0?30:45;
			if(radiusGroup.getSelectedIndex()==0)
				radius=300;
			if(radiusGroup.getSelectedIndex()==1)
				radius=600;
			if(radiusGroup.getSelectedIndex()==2)
				radius=900;
			if(radiusGroup.getSelectedIndex()==3)
				radius=1200;
			// The mile entries are stored as their metre equivalents. For example, 0.30 miles is
			// about 482.8 m, stored as 483, and 0.45 and 0.60 miles become 724 and 965.
			if(radiusGroup.getSelectedIndex()==4)
				radius=483;
			if(radiusGroup.getSelectedIndex()==5)
				radius=724;
			if(radiusGroup.getSelectedIndex()==6)
				radius=965;
			
			if(alarmVolumeGroup.getSelectedIndex()==0)
				alarmVolume=25;
			if(alarmVolumeGroup.getSelectedIndex()==1)
				alarmVolume=50;
			if(alarmVolumeGroup.getSelectedIndex()==2)
				alarmVolume=75;
			if(alarmVolumeGroup.getSelectedIndex()==3)
				alarmVolume=100;
			
			if(alarmDelayGroup.getSelectedIndex()==0)
				alarmDelay=10;
			if(alarmDelayGroup.getSelectedIndex()==1)
				alarmDelay=15;
			if(alarmDelayGroup.getSelectedIndex()==2)
				alarmDelay=20;
			if(alarmDelayGroup.getSelectedIndex()==3)
				alarmDelay=25;
			if(alarmDelayGroup.getSelectedIndex()==4)
				alarmDelay=30;
			
			// The units and ghostAlarm settings are stored as raw choice indexes, so populateForm
			// can use them directly as indexes.
			ghostAlarm=ghostAlarmGroup.getSelectedIndex();
			
			settings.put("Parameters.username"+profile, username);
			settings.put("Parameters.password"+profile, password);
            settings.putInt("Parameters.flashDelay"+profile, flashDelay);
			settings.putInt("Parameters.flashDuration"+profile, flashDuration);
			settings.putInt("Parameters.vertSpace"+profile, vertSpace);
			settings.putInt("Parameters.units"+profile, units);
			settings.putInt("Parameters.deltaDir"+profile, deltaDir);
			settings.putInt("Parameters.radius"+profile, radius);
			settings.putInt("Parameters.alarmVolume"+profile, alarmVolume);
			settings.putInt("Parameters.alarmDelay"+profile, alarmDelay);
			settings.putInt("Parameters.ghostAlarm"+profile, ghostAlarm);
			if(foxyTag != null)
		    	foxyTag.paramChanged(!username.equals(savedUsername), !password.equals(savedPassword),
			       flashDelay != savedFlashDelay, 
					flashDuration != savedFlashDuration, vertSpace != savedVertSpace, units!=savedUnits,
					deltaDir!=savedDeltaDir, radius!=savedRadius, alarmVolume!=savedAlarmVolume,
					alarmDelay!=savedAlarmDelay, ghostAlarm!=savedGhostAlarm);
			// A pending link is shown only when the password changed. Its text is split at the
			// first tab into two strings passed to MessageForm, so it must contain a tab, because
			// indexOf returns -1 otherwise and substring(0, -1) throws.
			if(!password.equals(savedPassword) && pendingLink != null) {
				int seperator = pendingLink.indexOf("\t");
				new MessageForm(display, returnScreen, pendingLink.substring(0, seperator),
					pendingLink.substring(seperator + 1), strings.lookup("OK"));
			} else 
			    display.setCurrent(returnScreen);
        }
    }
	
	/**
	 * Integer.MIN_VALUE from getInt is treated as "no stored value" here and in every default
	 * below.
	 */
	private void loadProfile(int newProfile) {
		profile = newProfile;
		if(profile == -1)
			profile = settings.getInt("Parameters.profile");
		// With no stored profile number, the five values kept under unnumbered keys are copied to
		// profile 1's keys. The remaining settings fall back to their defaults below.
		if(profile == Integer.MIN_VALUE) { // migration/initialization support
			profile = 1;
			// values stored without a profile number become profile 1
			settings.put("Parameters.username1", settings.getValue("Parameters.username"));
			settings.put("Parameters.password1", settings.getValue("Parameters.password"));
			settings.put("Parameters.flashDelay1", settings.getValue("Parameters.flashDelay"));
			settings.put("Parameters.flashDuration1", settings.getValue("Parameters.flashDuration"));
			settings.put("Parameters.vertSpace1", settings.getValue("Parameters.vertSpace"));
		}
		// The chosen profile number is written back on every load, so the next construction
		// reopens the same profile.
		settings.putInt("Parameters.profile", profile);
		setTitle(strings.lookup("title")+" ("+profile+")");
		
		// A missing username or password becomes an empty string, so the equals calls in
		// selectProfile and OK can call methods on these values.
		username=settings.getValue("Parameters.username"+profile);
		if(username == null) { username = ""; }
		password=settings.getValue("Parameters.password"+profile);
		if(password == null) { password = ""; }
		flashDelay=settings.getInt("Parameters.flashDelay"+profile);
		if(flashDelay == Integer.MIN_VALUE) {
			flashDelay = 0;
		}
		flashDuration=settings.getInt("Parameters.flashDuration"+profile);
		if(flashDuration == Integer.MIN_VALUE) {
			flashDuration = 0;
		}
		// The defaults apply per setting: vertical space 15, metric units (0), delta direction 45,
		// radius 600, volume 100, alarm delay 15 and ghost alarm index 1.
		vertSpace=settings.getInt("Parameters.vertSpace"+profile);
		if(vertSpace == Integer.MIN_VALUE) {
			vertSpace = 15;
		}
		units=settings.getInt("Parameters.units"+profile);
		if(units == Integer.MIN_VALUE) {
			units = 0;
		}
		deltaDir=settings.getInt("Parameters.deltaDir"+profile);
		if(deltaDir == Integer.MIN_VALUE) {
			deltaDir = 45;
		}
		radius=settings.getInt("Parameters.radius"+profile);
		if(radius == Integer.MIN_VALUE) {
			radius = 600;
		}
		alarmVolume=settings.getInt("Parameters.alarmVolume"+profile);
		if(alarmVolume == Integer.MIN_VALUE) {
			alarmVolume = 100;
		}
		alarmDelay=settings.getInt("Parameters.alarmDelay"+profile);
		if(alarmDelay == Integer.MIN_VALUE) {
			alarmDelay = 15;
		}
		ghostAlarm=settings.getInt("Parameters.ghostAlarm"+profile);
		if(ghostAlarm == Integer.MIN_VALUE) {
			ghostAlarm = 1;
		}
	}
	
	/**
	 * Copies the static values into the form and makes the form current. display must already be
	 * set by show(), which is the only route here through commandAction.
	 */
	private void populateForm() {
		usernameField.setString(username);
		passwordField.setString(password);
		flashDelayField.setString(""+flashDelay);
		flashDurationField.setString(""+flashDuration);
		vertSpaceField.setString(""+vertSpace);
		// units must be 0 or 1 and ghostAlarm 0 to 2, since they are used as indexes into their
		// groups.
		unitsGroup.setSelectedIndex(units,true);
		deltaDirGroup.setSelectedIndex(deltaDir==30?0:1,true);
		// In these POPUP (exclusive) groups, only the call passing true for the matching entry
		// changes the selection. A stored value matching no entry, such as a radius of 500, leaves
		// the earlier selection in place.
		radiusGroup.setSelectedIndex(0,radius==300);
		radiusGroup.setSelectedIndex(1,radius==600);
		radiusGroup.setSelectedIndex(2,radius==900);
		radiusGroup.setSelectedIndex(3,radius==1200);
		radiusGroup.setSelectedIndex(4,radius==483);
		radiusGroup.setSelectedIndex(5,radius==724);
		radiusGroup.setSelectedIndex(6,radius==965);
		alarmVolumeGroup.setSelectedIndex(0,alarmVolume==25);
		alarmVolumeGroup.setSelectedIndex(1,alarmVolume==50);
		alarmVolumeGroup.setSelectedIndex(2,alarmVolume==75);
		alarmVolumeGroup.setSelectedIndex(3,alarmVolume==100);
		alarmDelayGroup.setSelectedIndex(0,alarmDelay==10);
		alarmDelayGroup.setSelectedIndex(1,alarmDelay==15);
		alarmDelayGroup.setSelectedIndex(2,alarmDelay==20);
		alarmDelayGroup.setSelectedIndex(3,alarmDelay==25);
		alarmDelayGroup.setSelectedIndex(4,alarmDelay==30);
		ghostAlarmGroup.setSelectedIndex(ghostAlarm, true);
		display.setCurrent(this);
	}
	
	/**
	 * Snapshot of the values compared in the FoxyTag change flags. It is taken in show() and again
	 * in selectProfile before a new profile loads.
	 */
	private void saveCurrentValues() {
		savedUsername = username;
		savedPassword = password;
		savedFlashDelay = flashDelay;
		savedFlashDuration = flashDuration;
		savedVertSpace = vertSpace;
		savedUnits = units;
		savedDeltaDir = deltaDir;
		savedRadius = radius;
		savedAlarmVolume = alarmVolume;
		savedAlarmDelay = alarmDelay;
		savedGhostAlarm = ghostAlarm;
	}

	/**
	 * These statics hold the active profile's values, shared by every instance and reachable from
	 * other classes. Each loadProfile and each OK overwrites them.
	 */
	public static String username;
	public static String password;
    public static int flashDelay;
	public static int flashDuration;
	public static int vertSpace;
	public static int units;
	public static int deltaDir;
	public static int radius;
	public static int alarmVolume;
	public static int alarmDelay;
	public static int ghostAlarm;
	public int profile;

    private Display display;
    private Displayable returnScreen;
	private PersistentStore settings;
	private FoxyTag foxyTag;
	private String pendingLink;
    private Command okCommand, selectCommand;
    private TextField usernameField,passwordField,flashDelayField,flashDurationField,vertSpaceField;
    private ChoiceGroup unitsGroup,deltaDirGroup,radiusGroup,alarmVolumeGroup,alarmDelayGroup,ghostAlarmGroup;
	private String savedUsername, savedPassword;
	private int savedFlashDelay;
	private int savedFlashDuration, savedVertSpace, savedUnits, savedDeltaDir;
	private int savedRadius, savedAlarmVolume, savedAlarmDelay, savedGhostAlarm;
	private LocalizedStrings strings;
	private List profileList;
}
