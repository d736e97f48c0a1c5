/*
 * Holds a latitude and longitude; the constructor ignores its third argument.
 */
package unnamed;

/**
 * A position in degrees.
 */
public class Location2 {

    public double latitude;
    public double longitude;

    public Location2(double latitude, double longitude, Object extra) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
