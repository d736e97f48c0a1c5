package unnamed;

import java.util.Vector;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * A wrapper over the JSR-179 API for simpler access to GPS data. The receiver
 * uses the 30-metre positioning mode.
 *
 */
public final class GpsReceiver implements LocationListener
{
    private LocationProvider provider;
    /**
     * The 12 slots are: 0 date yyyy-mm-dd, 1 time hh:mm:ss, 2 latitude, 3 longitude, 4 speed in
     * km/h, 5 course, 6 altitude, and 7 to 11 the GGA fields 6, 7, 8, 11 and 13. A null slot means
     * no value.
     */
    public String[] fields;
    private Vector listeners = new Vector();
    private int staleSpeedCount;
    private int staleCourseCount;

    /**
     * Creates a new receiver. The receiver is NOT initialised until a call to
     * connect() is made.
     */
    public GpsReceiver()
    {
        fields = new String[12];
    }

    /**
     * Adds a listener.
     */
    public final void addListener(GpsListener l)
    {
        listeners.addElement(l);
    }

    /**
     * Removes a listener. Does nothing if the specified listener was not
     * registered.
     */
    public final void removeListener(GpsListener l)
    {
        listeners.removeElement(l);
    }

    /**
     * Returns the current status of the receiver: 1 if no provider is
     * available, 2 if the provider is available.
     */
    public final int getStatus()
    {
        try {
            // Before connect() the provider is null. The resulting exception is caught, so the
            // status reads as 1.
            if (provider.getState() != LocationProvider.AVAILABLE)
                return 1;
            else
                return 2;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Initialises the receiver. This is equivalent to creating a
     * javax.microedition.location.Criteria object, setting the appropriate
     * fields, creating and setting a LocationProvider, and then adding
     * ourselves as a listener.
     */
    public final void connect()
    {
        try {
            Criteria c = new Criteria();
            c.setSpeedAndCourseRequired(true);
            c.setAltitudeRequired(true);
            c.setHorizontalAccuracy(30);
            provider = LocationProvider.getInstance(c);
            // Updates arrive every second. A value of -1 selects the default timeout and maximum
            // age.
            provider.setLocationListener(this, 1, -1, -1);
        } catch (Exception ex) {
            System.out.println("GPS.connect: " + ex);
        }
    }

    /**
     * Raw NMEA sentences are not kept.
     *
     * @return always null
     */
    public static String getLastSentence()
    {
        return null;
    }

    /**
     * Resets the receiver.
     */
    public final void resetProvider()
    {
        provider.reset();
    }

    /**
     * Tests for support of the javax.microedition.location package.
     *
     * @return always false
     */
    public static boolean isAvailable()
    {
        return false;
    }

    /**
     * Satellite lists are not supported.
     *
     * @return always null
     */
    public static Vector getSatelliteList()
    {
        return null;
    }

    // ==== LocationListener implementation methods ==========================

    public final void locationUpdated(LocationProvider source, Location l)
    {
    	if (!l.isValid()) {
    		// The NMEA parsing below still runs and may refill slots 0, 1 and 6 to 11.
    		for (int i = 0; i < fields.length; i++) fields[i] = null;
    	} else {
        	QualifiedCoordinates qualCoords = l.getQualifiedCoordinates();

        	fields[2] = (qualCoords.getLatitude()) + "";
        	fields[3] = (qualCoords.getLongitude()) + "";

                float alt = qualCoords.getAltitude();
                fields[6] = (Float.isNaN(alt)) ? null : ("" + alt);

                float spd = l.getSpeed();

                // A missing speed keeps the old value for two fixes and is cleared on the third.
                if (Float.isNaN(spd)) {
                        // clear the value after more than two fixes without it
                        if (++staleSpeedCount > 2) {
                                fields[4] = null;
                        }
                } else {
                        // This converts m/s to km/h. For example, 10 m/s gives "36.0".
                        fields[4] = (spd * 3.6) + "";
                        staleSpeedCount = 0;
                }

                float crs = l.getCourse();

                if (Float.isNaN(crs)) {
                        // clear the value after more than two fixes without it
                        if (++staleCourseCount > 2) {
                                fields[5] = null;
                        }
                } else {
                        fields[5] = crs + "";
                        staleCourseCount = 0;
                }
        }

        // If the sentence is null or lacks "RMC" or "GGA", the substring calls throw and the catch
        // blocks clear those slots.
        String sentence = l.getExtraInfo("application/X-jsr179-location-nmea");

        try {
                // Splitting from "RMC" makes index 0 "RMC". Index 1 is then hhmmss and index 9 is
                // ddmmyy.
                String[] rmcFields = splitFields(sentence.substring(
                        sentence.indexOf("RMC")), ',');
                // ddmmyy becomes 20yy-mm-dd.
                fields[0] = "20" +
                        rmcFields[9].substring(4, 6) + "-" +
                        rmcFields[9].substring(2, 4) + "-" +
                        rmcFields[9].substring(0, 2);
                fields[1] = rmcFields[1].substring(0, 2) + ":" +
                        rmcFields[1].substring(2, 4) + ":" +
                        rmcFields[1].substring(4, 6);
        } catch (Exception e) {
                fields[0] = null;
                fields[1] = null;
        }

        try {
                String[] ggaFields = splitFields(sentence.
                        substring(sentence.indexOf("GGA")), ',');
                fields[7] = (ggaFields[6].equals("")) ? null : ggaFields[6];
                fields[8] = (ggaFields[7].equals("")) ? null : ggaFields[7];
                fields[9] = (ggaFields[8].equals("")) ? null : ggaFields[8];
                // A GGA altitude replaces the API altitude. A failed GGA parse clears fields[6]
                // even if the API supplied it.
                fields[6] = (ggaFields[9].equals("")) ? null : ggaFields[9];
                fields[10] = (ggaFields[11].equals("")) ? null : ggaFields[11];
                fields[11] = (ggaFields[13].equals("")) ? null : ggaFields[13];
        } catch (Exception e) {
                fields[7] = null;
                fields[8] = null;
                fields[9] = null;
                fields[6] = null;
                fields[10] = null;
                fields[11] = null;
        }

        notifyListeners();
    }

    public final void providerStateChanged(LocationProvider source, int newState)
    {
        notifyListeners();
    }

    private void notifyListeners()
    {
        for (int i = 0; i < listeners.size(); i++)
            ((GpsListener) listeners.elementAt(i)).onDataChanged();
    }

    /**
     * n separators give n + 1 fields, and empty fields are kept. For example, "a,,b" gives {"a",
     * "", "b"}. A null input returns null.
     */
    private static String[] splitFields(String s, char sep)
    {
        if (s == null) return null;

        int fieldCount = 0;
        for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == sep)
                        fieldCount++;
        }
        String[] fields = new String[fieldCount + 1];

        int sepIndex;
        int startFrom = 0;
        for (int i = 0; i < fields.length; i++) {
                sepIndex = s.indexOf(sep, startFrom);
                if (sepIndex == -1) sepIndex = s.length();
                fields[i] = s.substring(startFrom, sepIndex);
                startFrom = sepIndex + 1;
        }

        return fields;
    }
}
