/*
 * Stand-in for the JSR-179 class of this name: no registry serves the Location API, and the GPS
 * is a device. Only what GpsReceiver calls; the replayed log (see LocationProvider) has the
 * accuracy it has, so the requirements change nothing.
 */
package javax.microedition.location;

public class Criteria {

    public void setSpeedAndCourseRequired(boolean required) {
    }

    public void setAltitudeRequired(boolean required) {
    }

    public void setHorizontalAccuracy(int metres) {
    }
}
