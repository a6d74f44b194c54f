package com.dradara.sdk.vector;

/**
 * A parsed OSM feature inside one tile.
 *
 * For a point feature, {@code coords[0][0] = {lon, lat}} (shape {@code [1][1][2]}).
 */
public final class OSMFeature {

    private final String id;
    private final String name;
    private final String subtype;
    private final OSMGeometryType geometry;
    private final double[][][] coords;

    /**
     * The shape of coords must match the geometry. Nothing here checks it.
     */
    public OSMFeature(String id, String name, String subtype,
                      OSMGeometryType geometry, double[][][] coords) {
        this.id = id;
        this.name = name;
        this.subtype = subtype;
        this.geometry = geometry;
        this.coords = coords;
    }

    /** Creates a point feature. */
    public static OSMFeature point(String id, String name, String subtype, double lon, double lat) {
        return new OSMFeature(id, name, subtype, OSMGeometryType.POINT,
                new double[][][]{{{lon, lat}}});
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getSubtype() { return subtype; }

    public OSMGeometryType getGeometry() { return geometry; }

    public double[][][] getCoords() { return coords; }

    public boolean isPoint() {
        return geometry == OSMGeometryType.POINT;
    }

    /**
     * This and lat assume a point layout. An empty coords array throws
     * ArrayIndexOutOfBoundsException.
     */
    public double lon() {
        return coords[0][0][0];
    }

    public double lat() {
        return coords[0][0][1];
    }

    /** For POLYGON / MULTIPOLYGON: returns the rings array (each ring is a list of {@code [lon,lat]}). */
    public double[][][] rings() {
        return coords;
    }
}
