package unnamed;

import java.util.Vector;

/**
 * Keeps a set of points around the user's position and requests new data
 * when the user moves too far from the last requested position.
 */
public abstract class GeoTracker
{
    public PageFetcher fetcher;
    public String label;
    public Vector points = new Vector();
    public int threshold;
    public int limit;
    public int timeoutSeconds;
    public double lastLat;
    public double lastLon;
    public long lastFixTime;
    public double currentLat;
    public double currentLon;
    public boolean forceUpdate;
    public boolean updatePending;
    public boolean active;

    public GeoTracker() {
        fetcher = new PageFetcher(this);
    }

    /**
     * Called when data should be requested around the specified position.
     */
    public abstract void onMove(double targetLat, double targetLon);

    public abstract void onMessage(String s);

    /**
     * Sets the three properties of a new scan.
     */
    public final void configure(int threshold, int limit,
            int timeoutSeconds)
    {
        this.threshold = threshold;
        this.limit = limit;
        this.timeoutSeconds = timeoutSeconds;
        // forceUpdate is set here, so the next pointsWithin call requests data under the new
        // settings.
        deactivate();
    }


    /**
     * Returns a Vector of points within radius metres of the specified
     * point.
     */
    public final Vector pointsWithin(double lat, double lon, int radius)
    {
        // Half the haversine distance across two degrees of longitude gives metres per degree of
        // longitude at this latitude. It shrinks toward the poles, so it is recomputed on every
        // call.
        final double metresPerLon =
            TextGeoUtils.haversineDistance(lat, lon - 1.0, lat, lon + 1.0) / 2.0;

        // Request new data when the user has moved too far, the data timed
        // out or an update was forced. The requested position lies ahead in
        // the direction of travel.

        if (!updatePending) {
            double dist = TextGeoUtils.haversineDistance(lastLat, lastLon, lat, lon);
            // timeoutSeconds * 1000 is int arithmetic, so timeoutSeconds must stay below 2147483.
            boolean timedOut =
                (System.currentTimeMillis() - lastFixTime) > timeoutSeconds * 1000;

            // A request is made once the user is at least (limit - radius) metres from
            // lastLat/lastLon. This keeps the radius circle inside the area already covered.
            if (dist >= (limit - radius) || timedOut || forceUpdate) {
            // Set before onMove, so no further request is made until updatePending is cleared.
            updatePending = true;
            forceUpdate = false;

            	// A zero lastFixTime means no fix yet. The request is then centred on the user
            	// instead of projected ahead.
            	if (lastFixTime == 0)
                    onMove(lat, lon);
                else {
                    // This is the distance moved since the previous request, capped at (limit -
                    // radius).
                    final double targetDist = Math.min(
                        TextGeoUtils.haversineDistance(currentLat, currentLon, lat, lon),
                        limit - radius);
                    final double bearing =
                        TextGeoUtils.bearing(
                            currentLat, currentLon, lat, lon);
                    // Projecting 95% of targetDist along the bearing places the next centre ahead
                    // of the user.
                    final double dy = TextGeoUtils.polarToY(targetDist * 0.95, bearing);
                    final double dx = TextGeoUtils.polarToX(targetDist * 0.95, bearing);
                    // 111120 metres per degree of latitude is 60 nautical miles of 1852 m. For
                    // example, dy = 950 m moves the latitude by about 0.00855 degrees.
                    onMove(lat + (dy / 111120.0), lon + (dx / metresPerLon));
                }
                // The next projection measures the user's movement from this point.
                currentLat = lat;
                currentLon = lon;
            }
        }

        Vector v = new Vector();

        for (int i = 0; i < points.size(); i++) {
            Location2 pos = (Location2) points.elementAt(i);
            // This is a flat-earth approximation, good enough over distances of a few kilometres.
            double dy = (pos.latitude - lat) * 111120.0;
            double dx = (pos.longitude - lon) * metresPerLon;
            double dist = Math.sqrt(dy * dy + dx * dx);

            // The comparison is strict, so a point exactly radius metres away is excluded.
            if (dist < radius) v.addElement(points.elementAt(i));
        }

        return v;
    }

    public final void deactivate()
    {
        forceUpdate = true;
        active = false;
    }

    public final boolean isSettled(double lat, double lon, int radius,
        int leeway)
        // Checks whether the last fix is recent and close enough to the
        // specified position.
    {
        // The fix may be up to leeway seconds older than the normal timeout.
        final boolean recentFix =
            (System.currentTimeMillis() - lastFixTime) <
                ((timeoutSeconds + leeway) * 1000);
        // Unlike pointsWithin, this check uses threshold rather than limit.
        final boolean nearEnough =
            TextGeoUtils.haversineDistance(lastLat, lastLon, lat, lon) <
                (threshold - radius);

        return (active && recentFix && nearEnough);
    }

    /**
     * Stops the fetcher.
     */
    public final void save()
    {
        fetcher.stop();
    }
}
