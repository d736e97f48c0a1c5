package unnamed;

import java.util.Vector;

/**
 * Client of the tag server. Each request is a URL below the server's base address, fetched by
 * the PageFetcher in order. A reply starts with a status line; a scan reply follows it with one
 * TrackPoint line for each tag.
 */
public final class TagService extends GeoTracker {

    private static final int INIT_ID = -1; // login, queued once at a time
    private static final int SCAN_ID = -2; // scan, queued once at a time

    private String baseUrl;
    private Vector messages = new Vector(); // status lines not yet read
    private int nextPostId; // posts get ids from 0 up, so none is merged
    private double scanLat, scanLon; // centre of the scan asked for last

    public TagService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Asks for the tags within limit metres of the target.
     */
    public final void onMove(double targetLat, double targetLon) {
        scanLat = targetLat;
        scanLon = targetLon;
        fetcher.enqueueRequest(SCAN_ID, baseUrl + "scan?lat=" + targetLat
                + "&lon=" + targetLon + "&radius=" + limit);
    }

    public final void sendInit() {
        fetcher.enqueueRequest(INIT_ID, baseUrl + "init?" + credentials());
    }

    public final void postTag(double lat, double lon, String type,
            int heading, int speed) {
        fetcher.enqueueRequest(nextPostId++, baseUrl + "post?" + credentials()
                + "&lat=" + lat + "&lon=" + lon
                + "&type=" + TextGeoUtils.urlEncode(type)
                + "&heading=" + heading + "&speed=" + speed);
    }

    /**
     * Returns the number of posts the server has not yet taken.
     */
    public final int countFresh() {
        int count = 0;
        for (int i = 0; i < fetcher.queue.size(); i++) {
            if (!((String) fetcher.queue.elementAt(i)).startsWith("-")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Forces a scan at the next pointsWithin call.
     */
    public final void updatePz() {
        forceUpdate = true;
    }

    /**
     * Returns the oldest status line not yet read, or null.
     */
    public final String nextMessage() {
        if (messages.isEmpty()) {
            return null;
        }
        String msg = (String) messages.elementAt(0);
        messages.removeElementAt(0);
        return msg;
    }

    /**
     * Takes the reply to the request at the head of the queue, which stays there until this
     * returns.
     */
    public final void onMessage(String s) {
        String lines[] = TextGeoUtils.split(
                TextGeoUtils.normalizeLineEndings(s), '\n');
        if (((String) fetcher.queue.elementAt(0)).startsWith(SCAN_ID + ":")) {
            if (lines[0].equals("OK")) {
                Vector tags = new Vector();
                for (int i = 1; i < lines.length; i++) {
                    if (lines[i].length() > 0) {
                        tags.addElement(new TrackPoint(lines[i]));
                    }
                }
                points = tags;
                lastLat = scanLat;
                lastLon = scanLon;
                lastFixTime = System.currentTimeMillis();
                active = true;
            }
            updatePending = false;
        }
        messages.addElement(lines[0]);
    }

    private String credentials() {
        return "user=" + TextGeoUtils.urlEncode(ParametersForm.username)
                + "&pass=" + TextGeoUtils.urlEncode(ParametersForm.password);
    }
}
