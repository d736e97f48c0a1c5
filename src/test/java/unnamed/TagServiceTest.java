/*
 * Drives a TagService by hand. Each call queues a request string in its fetcher, and answer feeds
 * a reply to onMessage and drops the head of the queue, so replies must come in queue order. Each
 * test gets a new service through the field, while start runs once for the class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import foxytag.Phone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the radar: GeoTracker's rescans and projection, isSettled, and TagService's
 * requests and replies. The service here points at a port where nothing listens, so its
 * requests stay queued, and each test answers them as PageFetcher would. No GPS here.
 */
public class TagServiceTest {

    static final double LAT = 46.5, LON = 6.6, METRE = 1 / 111120.0;

    private final TagService service = new TagService("http://localhost:1/");

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @After
    public void stop() {
        service.save();
    }

    /** Answers the request at the head of the queue, as PageFetcher does. */
    private void answer(String reply) {
        service.onMessage(reply);
        service.fetcher.queue.removeElementAt(0);
    }

    private String request(int i) {
        return (String) service.fetcher.queue.elementAt(i);
    }

    /**
     * Reads the number between name= and the next &, so the parameter must be followed by another
     * one, as lat and lon are in a scan request.
     */
    private double queryValue(String request, String name) {
        String value = request.substring(request.indexOf(name + "=") + name.length() + 1);
        return Double.parseDouble(value.substring(0, value.indexOf('&')));
    }

    @Test
    public void withoutADeviceTheScreensSayNoGps() throws Exception {
        assertTrue(Phone.paint().shows("No GPS"));
        Phone.command("Menu");
        Phone.choose("GPS");
        assertTrue(Phone.paint().shows("No GPS"));
        Phone.command("Back");
        Phone.choose("Radar");
    }

    @Test
    public void scansAroundTheUserThenAheadOnceNearTheEdge() throws Exception {
        service.configure(5000, 5000, 60);
        service.pointsWithin(LAT, LON, 600);
        assertEquals("-2:http://localhost:1/scan?lat=46.5&lon=6.6&radius=5000", request(0));
        service.pointsWithin(LAT + 0.1, LON, 600);
        assertEquals(1, service.fetcher.queue.size()); // one scan waits at a time

        // F lies 100 m north of P, and M at 46.6 is about 11 km away. So only F is within 600 m,
        // and neither is within 99 m.
        answer("OK\n" + (LAT + 100 * METRE) + "\t6.6\tF\t0\n46.6\t6.6\tM\t-1\n");
        assertEquals(1, service.pointsWithin(LAT, LON, 600).size());
        assertEquals(0, service.pointsWithin(LAT, LON, 99).size());
        // 4000 m plus the 600 m radius stays inside the 5000 m scan and queues nothing, while 4500
        // m plus 600 m goes past it and queues a scan.
        service.pointsWithin(LAT + 4000 * METRE, LON, 600);
        assertEquals(0, service.fetcher.queue.size());

        service.pointsWithin(LAT + 4500 * METRE, LON, 600);
        // 95% of the way moved since the last request, capped at 5000 - 600 m, further on
        double lat = queryValue(request(0), "lat");
        // The 4500 m moved is capped at 4400 m, and 95% of that is 4180 m, so the expected centre
        // is 8680 m north of P, within 20 m.
        assertEquals(LAT + (4500 + 0.95 * 4400) * METRE, lat, 20 * METRE);
        assertEquals(LON, queryValue(request(0), "lon"), 0.0005);
    }

    @Test
    public void settledWhileTheLastScanIsRecentAndNear() throws Exception {
        service.configure(5000, 5000, 60);
        assertFalse(service.isSettled(LAT, LON, 600, 10));
        service.pointsWithin(LAT, LON, 600);
        answer("OK\n");
        assertTrue(service.isSettled(LAT, LON, 600, 10));
        // Being settled also needs nearness: a point 4500 m from the last scan centre is not
        // settled.
        assertFalse(service.isSettled(LAT + 4500 * METRE, LON, 600, 10));

        // With 60 given to configure and 10 here, a fix 65 s old still counts as settled but
        // starts a new scan, and a fix 75 s old is not settled.
        service.lastFixTime = System.currentTimeMillis() - 65000;
        assertTrue(service.isSettled(LAT, LON, 600, 10));
        service.pointsWithin(LAT, LON, 600);
        assertEquals(1, service.fetcher.queue.size()); // timed out: scanned again
        service.lastFixTime = System.currentTimeMillis() - 75000;
        assertFalse(service.isSettled(LAT, LON, 600, 10));
    }

    @Test
    public void repliesQueueTheirStatusAndOnlyAnOkScanReplacesTheTags() throws Exception {
        service.configure(5000, 5000, 60);
        ParametersForm.username = "a b";
        ParametersForm.password = "p&q";
        // The second sendInit adds nothing, so the three queued requests are one init and the two
        // posts.
        service.sendInit();
        service.sendInit();
        service.postTag(LAT, LON, "F", 1180, 50);
        service.postTag(LAT, LON, "M", 0, 50);
        assertEquals(3, service.fetcher.queue.size());
        // The space and the & in the credentials are URL-encoded, as a+b and p%26q.
        assertEquals("-1:http://localhost:1/init?user=a+b&pass=p%26q", request(0));
        assertTrue(request(1), request(1).startsWith("0:http://localhost:1/post?user=a+b&pass=p%26q"
                + "&lat=46.5&lon=6.6&type=F&heading=1180&speed=50"));
        // Only the two posts count as fresh, and answering the first one leaves 1.
        assertEquals(2, service.countFresh());

        answer("OK_INIT\n");
        answer("OK\n");
        assertEquals(1, service.countFresh());
        answer("OK\n");
        service.pointsWithin(LAT, LON, 600);
        answer("OK\r\n46.5\t6.6\tF\t0\r\n");
        assertEquals(1, service.points.size());
        service.updatePz();
        service.pointsWithin(LAT, LON, 600);
        // An ERR reply to a scan keeps the previous tags, and updatePending is left false.
        answer("ERR\tNo\\nscan");
        assertEquals(1, service.points.size());
        assertFalse(service.updatePending);

        // Every reply is queued for nextMessage in arrival order, whether it answers an init, a
        // post or a scan, and null means none is left.
        String[] expected = {"OK_INIT", "OK", "OK", "OK", "ERR\tNo\\nscan"};
        for (String message : expected) {
            assertEquals(message, service.nextMessage());
        }
        assertNull(service.nextMessage());
    }
}
