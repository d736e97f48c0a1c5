/*
 * Stand-in for the JSR-179 interface of this name: no registry serves the Location API, and the
 * GPS is a device. See LocationProvider.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
