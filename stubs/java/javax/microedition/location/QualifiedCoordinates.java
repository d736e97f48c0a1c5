/*
 * Stand-in for the JSR-179 class of this name: no registry serves the Location API, and the GPS
 * is a device. Only what GpsReceiver calls; see LocationProvider.
 */
package javax.microedition.location;

public class QualifiedCoordinates {

    private final double latitude;
    private final double longitude;
    private final float altitude;

    QualifiedCoordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
