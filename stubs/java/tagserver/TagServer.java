/*
 * Stand-in for the tag server, which can't be had: a plain HTTP server on localhost that keeps
 * the tags in memory while it runs. Sign-in is not rebuilt: any username and password pass.
 *
 *   GET /init?user=U&pass=P                                      OK_INIT
 *   GET /post?user=U&pass=P&lat=D&lon=D&type=T&heading=N&speed=N  OK        (stores the tag)
 *   GET /scan?lat=D&lon=D&radius=M                               OK, then a line
 *                                  "lat<TAB>lon<TAB>type<TAB>heading" for each tag within M metres
 *
 * A request it cannot read answers ERR<TAB>reason.
 */
package tagserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagServer {

    private static class Tag {
        double lat, lon;
        String type;
        int heading;
    }

    private final List<Tag> tags = new ArrayList<Tag>();

    /** Usage: TagServer PORT */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Tag server stand-in on http://localhost:" + args[0] + "/");
    }

    /** Serves a new, empty store of tags on localhost at this port. */
    public static HttpServer start(int port) throws IOException {
        final TagServer tagServer = new TagServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", exchange -> tagServer.serve(exchange));
        http.start();
        return http;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) { // includes NumberFormatException
            reply = "ERR\t" + e.getMessage();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String path, Map<String, String> q) {
        if (path.equals("/init")) {
            value(q, "user");
            value(q, "pass");
            return "OK_INIT\n";
        }
        if (path.equals("/post")) {
            value(q, "user");
            value(q, "pass");
            Tag tag = new Tag();
            tag.lat = number(q, "lat");
            tag.lon = number(q, "lon");
            tag.type = value(q, "type");
            tag.heading = (int) number(q, "heading");
            number(q, "speed");
            tags.add(tag);
            return "OK\n";
        }
        if (path.equals("/scan")) {
            double lat = number(q, "lat");
            double lon = number(q, "lon");
            double radius = number(q, "radius");
            StringBuilder sb = new StringBuilder("OK\n");
            for (Tag t : tags) {
                if (distance(lat, lon, t.lat, t.lon) <= radius) {
                    sb.append(t.lat).append('\t').append(t.lon).append('\t')
                            .append(t.type).append('\t').append(t.heading).append('\n');
                }
            }
            return sb.toString();
        }
        throw new IllegalArgumentException("unknown request " + path);
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static String value(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return v;
    }

    private static double number(Map<String, String> q, String name) {
        try {
            return Double.parseDouble(value(q, name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + name);
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
