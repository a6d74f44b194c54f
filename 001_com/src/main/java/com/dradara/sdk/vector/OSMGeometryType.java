/*
 * Geometry kinds a feature or layer can have: point, line, polygon or multipolygon.
 */
package com.dradara.sdk.vector;

public enum OSMGeometryType {
    POINT,
    LINE,
    POLYGON,
    MULTIPOLYGON
}
