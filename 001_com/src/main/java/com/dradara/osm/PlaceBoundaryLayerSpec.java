/*
 * Defines the settlement-boundary layer: it builds an Overpass QL query for named ways and
 * relations tagged place=city, town, village or hamlet inside a bounding box, and turns the JSON
 * response into polygon features. A way gives one ring from its inline geometry. A relation
 * collects the geometry of its outer way members and joins those pieces end to end into rings.
 * Each feature's id is "w" or "r" plus the OSM id, its name comes from the name tag, and its
 * subtype is the place value.
 */
package com.dradara.osm;

import com.dradara.sdk.data.LandBounds;
import com.dradara.sdk.vector.IVectorLayerSpec;
import com.dradara.sdk.vector.OSMFeature;
import com.dradara.sdk.vector.OSMGeometryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layer specification: boundaries of settlements (place=city/town/village/hamlet).
 * OSM-specific details are isolated only in the layer specification:
 * <ul>
 *     <li>Way -> {@link OSMGeometryType#POLYGON} (ring in coords[0]).</li>
 *     <li>Relation (from outer ways) — chains of outer members are joined into rings ->
 *         {@link OSMGeometryType#POLYGON} (rings in coords[0..n]).</li>
 * </ul>
 *
 * <p>Elements without {@code geometry} are ignored.</p>
 *
 */
public final class PlaceBoundaryLayerSpec implements IVectorLayerSpec {

    public static final String TYPE_KEY = "place-boundary";

    /**
     * A regex match on the place tag plus a requirement that a name tag exists; ways and relations
     * share this filter.
     */
    private static final String placeFilter = "[\"place\"~\"^(city|town"
            + "|village|hamlet)$\"][\"name\"]";

    @Override
    public String typeKey() {
        return TYPE_KEY;
    }

    @Override
    public String buildQuery(LandBounds bounds, int zoom) {
        // The box is written as (latMin,lonMin,latMax,lonMax), the south, west, north, east order
        // that Overpass expects.
        String bbox = "(" + bounds.latMin() + "," + bounds.lonMin()
                + "," + bounds.latMax() + "," + bounds.lonMax() + ")";
        // "out geom" makes Overpass inline the point list of each way, including each member way
        // of a relation, and parse reads those lists.
        return "[out:json][timeout:25];("
                + "way" + placeFilter + bbox + ";"
                + "relation" + placeFilter + bbox + ";"
                + ");out geom;";
    }

    @Override
    public List<OSMFeature> parse(String json) {
        List<OSMFeature> result = new ArrayList<>();
        JSONArray elements = new JSONObject(json).optJSONArray("elements");
        if (elements == null) {
            return result;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.getJSONObject(i);
            String elType = element.optString("type");
            JSONObject tags = element.optJSONObject("tags");
            String place = tags != null ? tags.optString("place", null) : null;
            if (place == null) {
                continue;
            }
            String name = tags != null ? tags.optString("name", null) : null;

            List<double[][]> rings = new ArrayList<>();
            String idPrefix;
            if ("way".equals(elType)) {
                idPrefix = "w";
                double[][] ring = parseGeometry(element.optJSONArray("geometry"));
                if (ring != null) {
                    rings.add(ring);
                }
            } else if ("relation".equals(elType)) {
                idPrefix = "r";
                JSONArray members = element.optJSONArray("members");
                if (members != null) {
                    for (int m = 0; m < members.length(); m++) {
                        JSONObject member = members.getJSONObject(m);
                        if ("way".equals(member.optString("type"))
                                && "outer".equals(member.optString("role", "outer"))) {
                            double[][] ring = parseGeometry(member.optJSONArray("geometry"));
                            if (ring != null) {
                                rings.add(ring);
                            }
                        }
                    }
                }
            } else {
                continue;
            }
            if (rings.isEmpty()) {
                continue;
            }
            // Ways go through the join as well: a single closed way passes through unchanged, and
            // an open way is kept as long as it has three or more points.
            List<double[][]> closed = joinRings(rings);
            if (closed.isEmpty()) {
                continue;
            }
            String id = idPrefix + element.optLong("id");
            double[][][] coords = closed.toArray(new double[0][][]);
            result.add(new OSMFeature(id, name, place, OSMGeometryType.POLYGON, coords));
        }
        return result;
    }

    /** JSON geometry array Overpass {@code [{lat,lon},...]} -> ring [[lon,lat],...]. */
    private static double[][] parseGeometry(JSONArray geometry) {
        if (geometry == null) {
            return null;
        }
        double[][] ring = new double[geometry.length()][];
        int n = 0;
        for (int i = 0; i < geometry.length(); i++) {
            JSONObject p = geometry.optJSONObject(i);
            if (p == null) {
                continue;
            }
            // Points are stored as [lon, lat], the x-then-y order that the GeoJSON writer emits.
            // Entries that are not objects are skipped, and the array is trimmed to the number of
            // points kept.
            ring[n++] = new double[]{p.optDouble("lon"), p.optDouble("lat")};
        }
        // Fewer than two usable points cannot form a segment, so the piece is dropped.
        if (n < 2) {
            return null;
        }
        return n == ring.length ? ring : Arrays.copyOf(ring, n);
    }

    /**
     * Greedily joins outer-member chains whose end points match within a small epsilon.
     * Chains with fewer than 3 points are discarded.
     */
    private static List<double[][]> joinRings(List<double[][]> rings) {
        // Each pass takes the first remaining piece as a chain and keeps attaching any piece whose
        // end matches one of the chain's ends, skipping the shared point, until the chain closes
        // or nothing attaches. For A=[p1,p2,p3] and B=[p1,p4,p3], A's last point p3 equals B's
        // last, so B is appended reversed without p3, giving [p1,p2,p3,p4,p1], which is closed.
        List<double[][]> result = new ArrayList<>();
        List<double[][]> remaining = new ArrayList<>(rings);
        while (!remaining.isEmpty()) {
            List<double[]> chain = new ArrayList<>();
            for (double[] p : remaining.remove(0)) {
                chain.add(p);
            }
            boolean progress = true;
            while (progress && !isClosedRing(chain)) {
                progress = false;
                for (int i = 0; i < remaining.size(); i++) {
                    double[][] next = remaining.get(i);
                    double[] first = chain.get(0);
                    double[] last = chain.get(chain.size() - 1);
                    double[] nFirst = next[0];
                    double[] nLast = next[next.length - 1];
                    if (samePoint(last, nFirst)) {
                        for (int k = 1; k < next.length; k++) {
                            chain.add(next[k]);
                        }
                    } else if (samePoint(last, nLast)) {
                        for (int k = next.length - 2; k >= 0; k--) {
                            chain.add(next[k]);
                        }
                    } else if (samePoint(first, nLast)) {
                        for (int k = next.length - 2; k >= 0; k--) {
                            // Inserting at index 0 from the back keeps the piece's order ahead of
                            // the chain: with the chain starting at p1 and the piece [p5,p6,p1],
                            // p6 and then p5 go in front, giving [p5,p6,p1,...].
                            chain.add(0, next[k]);
                        }
                    } else if (samePoint(first, nFirst)) {
                        for (int k = 1; k < next.length; k++) {
                            // Matching start points mean the piece runs the other way, and
                            // inserting its points at the front in forward order reverses it: the
                            // piece [p1,p7,p8] ahead of a chain starting at p1 gives
                            // [p8,p7,p1,...].
                            chain.add(0, next[k]);
                        }
                    } else {
                        continue;
                    }
                    remaining.remove(i);
                    progress = true;
                    break;
                }
            }
            if (chain.size() >= 3) {
                result.add(chain.toArray(new double[0][]));
            }
        }
        return result;
    }

    private static boolean isClosedRing(List<double[]> chain) {
        // A closed ring repeats its first point, so the smallest one is a triangle [a,b,c,a] with
        // four points; [a,b,a] does not count as closed.
        return chain.size() >= 4 && samePoint(chain.get(0), chain.get(chain.size() - 1));
    }

    /** Points closer than 1e-7 degrees (about 1 cm) on both axes count as the same. */
    private static boolean samePoint(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) < 1e-7 && Math.abs(a[1] - b[1]) < 1e-7;
    }

    @Override
    public int minZoom() {
        return 9;
    }

    @Override
    public int maxZoom() {
        return 19;
    }

    @Override
    public OSMGeometryType geometry() {
        return OSMGeometryType.POLYGON;
    }
}
