/*
 * Stand-in for the JSR-179 class of this name: no registry serves the Location API, and the GPS
 * is a device. One fix of the NMEA log that LocationProvider replays: position, speed, course and
 * validity from its RMC sentence, altitude from its GGA sentence. A value the log leaves empty
 * is NaN.
 */
package javax.microedition.location;

public class Location {

    private final String nmea;
    private boolean valid;
    private QualifiedCoordinates coordinates;
    private float speed = Float.NaN;
    private float course = Float.NaN;

    /**
     * @param nmea the fix's sentences, one a line
     */
    Location(String nmea) {
        this.nmea = nmea;
        String[] rmc = fields("RMC");
        String[] gga = fields("GGA");
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        if (rmc != null && rmc.length > 9) {
            valid = rmc[2].equals("A");
            latitude = degrees(rmc[3], rmc[4], "S");
            longitude = degrees(rmc[5], rmc[6], "W");
            speed = number(rmc[7]) * 0.514444f; // knots to m/s
            course = number(rmc[8]);
        }
        float altitude = (gga != null && gga.length > 9) ? number(gga[9]) : Float.NaN;
        coordinates = new QualifiedCoordinates(latitude, longitude, altitude);
    }

    public boolean isValid() {
        return valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public String getExtraInfo(String mimeType) {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
    }

    /** The comma-separated fields of the first sentence of this type, checksum cut off. */
    private String[] fields(String type) {
        for (String line : nmea.split("\n")) {
            if (line.length() > 6 && line.startsWith(type, 3)) {
                int star = line.indexOf('*');
                return (star < 0 ? line : line.substring(0, star)).split(",", -1);
            }
        }
        return null;
    }

    private static float number(String s) {
        return s.isEmpty() ? Float.NaN : Float.parseFloat(s);
    }

    /** NMEA's [d]ddmm.mmmm and hemisphere to signed degrees. */
    private static double degrees(String value, String hemisphere, String negative) {
        if (value.isEmpty()) {
            return Double.NaN;
        }
        double v = Double.parseDouble(value);
        double d = Math.floor(v / 100) + (v % 100) / 60;
        return hemisphere.equals(negative) ? -d : d;
    }
}
