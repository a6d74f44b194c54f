// Stand-in for the outside Overpass API server (e.g. overpass-api.de/api/interpreter), for local runs and tests.
// Answers POSTed Overpass QL (form field "data") of the form
//   [out:json];(node|way|relation["k"]["k"="v"]["k"~"re"](s,w,n,e);...);out body|geom;
// from a small OSM XML file (default stubs/overpass-data.osm). Relations are not kept: they never match.
// Like the real server when its slots are busy, it can answer HTTP 429 (rejectNext).
// Run: java stubs/OverpassStub.java <port> [file.osm]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class OverpassStub {

    private static final Pattern STATEMENT = Pattern.compile(
            "(node|way|relation)((?:\\[[^\\]]*\\])*)\\(([-\\d.eE]+),([-\\d.eE]+),([-\\d.eE]+),([-\\d.eE]+)\\)");
    private static final Pattern FILTER = Pattern.compile("\\[\"([^\"]+)\"(?:(=|~)\"([^\"]*)\")?\\]");

    record Node(long id, double lat, double lon, Map<String, String> tags) {
    }

    record Way(long id, List<Long> nodes, Map<String, String> tags) {
    }

    private final Map<Long, Node> nodes = new LinkedHashMap<>();
    private final List<Way> ways = new ArrayList<>();
    /** Number of coming requests to refuse with HTTP 429. */
    public final AtomicInteger rejectNext = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();

    public OverpassStub(Path osmFile) throws Exception {
        var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osmFile.toFile());
        NodeList list = doc.getElementsByTagName("node");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            long id = Long.parseLong(e.getAttribute("id"));
            nodes.put(id, new Node(id, Double.parseDouble(e.getAttribute("lat")), Double.parseDouble(e.getAttribute("lon")), tags(e)));
        }
        list = doc.getElementsByTagName("way");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            List<Long> refs = new ArrayList<>();
            NodeList nds = e.getElementsByTagName("nd");
            for (int k = 0; k < nds.getLength(); k++) {
                refs.add(Long.parseLong(((Element) nds.item(k)).getAttribute("ref")));
            }
            ways.add(new Way(Long.parseLong(e.getAttribute("id")), refs, tags(e)));
        }
    }

    private static Map<String, String> tags(Element e) {
        Map<String, String> tags = new LinkedHashMap<>();
        NodeList list = e.getElementsByTagName("tag");
        for (int i = 0; i < list.getLength(); i++) {
            Element t = (Element) list.item(i);
            tags.put(t.getAttribute("k"), t.getAttribute("v"));
        }
        return tags;
    }

    /** Requests answered so far, including refused ones. */
    public int requestCount() {
        return requests.get();
    }

    /** Starts the server on localhost; port 0 picks a free port. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/interpreter", ex -> {
            requests.incrementAndGet();
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = form.startsWith("data=") ? URLDecoder.decode(form.substring(5), StandardCharsets.UTF_8) : form;
            int code = rejectNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? 429 : 200;
            byte[] body = (code == 429 ? "rate_limited" : answer(query)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", code == 429 ? "text/plain" : "application/json");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Runs the query's statements against the data set and returns Overpass JSON. */
    String answer(String query) {
        // The output format is never read: the answer is JSON even without [out:json], where the
        // real server would send XML. Of the out statement, only "out geom" changes anything.
        boolean geom = query.contains("out geom");
        Set<Object> found = new LinkedHashSet<>();
        Matcher m = STATEMENT.matcher(query);
        // Statements that don't match, including any without a bounding box, are skipped. A
        // malformed query then still gets 200 with no elements, where the real server answers 400
        // with an error.
        while (m.find()) {
            double s = Double.parseDouble(m.group(3)), w = Double.parseDouble(m.group(4));
            double n = Double.parseDouble(m.group(5)), e = Double.parseDouble(m.group(6));
            if (m.group(1).equals("node")) {
                for (Node node : nodes.values()) {
                    if (matches(node.tags, m.group(2)) && inBox(node, s, w, n, e)) {
                        found.add(node);
                    }
                }
            } else if (m.group(1).equals("way")) {
                for (Way way : ways) {
                    // A way matches only if one of its nodes lies inside the box. The real server
                    // also returns ways whose segments only cross the box.
                    if (matches(way.tags, m.group(2)) && way.nodes.stream().anyMatch(id -> inBox(nodes.get(id), s, w, n, e))) {
                        found.add(way);
                    }
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"version\":0.6,\"generator\":\"OverpassStub\",\"elements\":[");
        for (Object o : found) {
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            if (o instanceof Node node) {
                json.append("{\"type\":\"node\",\"id\":").append(node.id).append(",\"lat\":").append(node.lat)
                        .append(",\"lon\":").append(node.lon).append(",\"tags\":").append(tagsJson(node.tags)).append('}');
            } else if (o instanceof Way way) {
                json.append("{\"type\":\"way\",\"id\":").append(way.id).append(",\"nodes\":").append(way.nodes);
                if (geom) {
                    json.append(",\"geometry\":[");
                    for (int i = 0; i < way.nodes.size(); i++) {
                        Node node = nodes.get(way.nodes.get(i));
                        json.append(i > 0 ? "," : "").append("{\"lat\":").append(node.lat).append(",\"lon\":").append(node.lon).append('}');
                    }
                    json.append(']');
                }
                json.append(",\"tags\":").append(tagsJson(way.tags)).append('}');
            }
        }
        return json.append("]}").toString();
    }

    private static boolean matches(Map<String, String> tags, String filters) {
        Matcher f = FILTER.matcher(filters);
        while (f.find()) {
            String v = tags.get(f.group(1));
            if (v == null || ("=".equals(f.group(2)) && !v.equals(f.group(3)))
                    || ("~".equals(f.group(2)) && !Pattern.compile(f.group(3)).matcher(v).find())) {
                return false;
            }
        }
        return true;
    }

    private static boolean inBox(Node node, double s, double w, double n, double e) {
        return node != null && node.lat >= s && node.lat <= n && node.lon >= w && node.lon <= e;
    }

    private static String tagsJson(Map<String, String> tags) {
        StringBuilder json = new StringBuilder("{");
        tags.forEach((k, v) -> json.append(json.length() > 1 ? "," : "").append('"').append(k.replace("\"", "\\\""))
                .append("\":\"").append(v.replace("\"", "\\\"")).append('"'));
        return json.append('}').toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/overpass-data.osm");
        new OverpassStub(data).start(port);
        System.out.println("Overpass API stand-in on http://127.0.0.1:" + port + "/api/interpreter (data " + data + ")");
    }
}
