/*
 * Converts feature lists to and from a GeoJSON FeatureCollection string. Each feature carries its
 * id, its name and subtype as properties, and a geometry built from the feature's three-level
 * coordinate array. Writing maps the geometry type to a GeoJSON type name and nests the
 * coordinates by type; reading reverses both steps, so a written list reads back with the same
 * array shape. OSMVectorEntry uses the writer for its per-tile cache file and the reader when it
 * loads that file back.
 */
package com.dradara.osm;

import com.dradara.sdk.vector.OSMFeature;
import com.dradara.sdk.vector.OSMGeometryType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GeoJSON (FeatureCollection) reading and writing of {@link OSMFeature} lists; points are two-element arrays.
 *
 */
final class OSMFeatureGeoJson {

	private OSMFeatureGeoJson() {
	}

	/**
	 * A null id, name or subtype is left out rather than written as JSON null, and the output is
	 * indented by two spaces.
	 */
	static String toGeoJson(List<OSMFeature> features) {
		JSONObject collection = new JSONObject();
		collection.put("type", "FeatureCollection");
		JSONArray array = new JSONArray();
		for (OSMFeature f : features) {
			JSONObject json = new JSONObject();
			json.put("type", "Feature");
			if (f.getId() != null) {
				json.put("id", f.getId());
			}
			JSONObject properties = new JSONObject();
			if (f.getName() != null) {
				properties.put("name", f.getName());
			}
			if (f.getSubtype() != null) {
				properties.put("subtype", f.getSubtype());
			}
			json.put("properties", properties);
			JSONObject geometry = new JSONObject();
			geometry.put("type", geometryTypeName(f.getGeometry()));
			geometry.put("coordinates", coordinatesOf(f));
			json.put("geometry", geometry);
			array.put(json);
		}
		collection.put("features", array);
		return collection.toString(2);
	}

	/**
	 * Features with no geometry object or no coordinates array are skipped, and a document with no
	 * features array yields an empty list; malformed JSON or a non-numeric point throws from the
	 * JSON library. Any id is read back as its string form, so a numeric id 42 becomes "42".
	 */
	static List<OSMFeature> fromGeoJson(String json) {
		List<OSMFeature> result = new ArrayList<>();
		JSONObject collection = new JSONObject(json);
		JSONArray array = collection.optJSONArray("features");
		if (array == null) {
			return result;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject f = array.getJSONObject(i);
			String id = f.has("id") ? String.valueOf(f.get("id")) : null;
			JSONObject properties = f.optJSONObject("properties");
			String name = (properties != null && properties.has("name")) ? properties.optString("name", null) : null;
			String subtype = (properties != null && properties.has("subtype")) ? properties.optString("subtype", null) : null;
			JSONObject geometry = f.optJSONObject("geometry");
			if (geometry == null) {
				continue;
			}
			// optString returns an empty string for a missing type, which falls to the default
			// branch and reads as POLYGON, not POINT.
			OSMGeometryType type = geometryTypeFromName(geometry.optString("type"));
			double[][][] coords = parseCoordinates(type, geometry.optJSONArray("coordinates"));
			if (coords == null) {
				continue;
			}
			result.add(new OSMFeature(id, name, subtype, type, coords));
		}
		return result;
	}

	private static String geometryTypeName(OSMGeometryType type) {
		switch (type) {
			case POINT:
				return "Point";
			case LINE:
				return "LineString";
			case MULTIPOLYGON:
				return "MultiPolygon";
			case POLYGON:
			default:
				return "Polygon";
		}
	}

	private static OSMGeometryType geometryTypeFromName(String name) {
		if (name == null) {
			return OSMGeometryType.POINT;
		}
		switch (name) {
			case "Point":
				return OSMGeometryType.POINT;
			case "LineString":
				return OSMGeometryType.LINE;
			case "MultiPolygon":
				return OSMGeometryType.MULTIPOLYGON;
			case "Polygon":
			default:
				return OSMGeometryType.POLYGON;
		}
	}

	/**
	 * A point is coords[0][0] written as one [x,y] pair, and a line is coords[0] written as a list
	 * of pairs. Every other type writes each entry of coords as one ring, giving
	 * [[[x,y],...],...].
	 */
	private static Object coordinatesOf(OSMFeature feature) {
		double[][][] coords = feature.getCoords();
		switch (feature.getGeometry()) {
			case POINT:
				return pointToJson(coords[0][0]);
			case LINE:
				return ringToJson(coords[0]);
			case POLYGON:
			case MULTIPOLYGON:
			default: {
				JSONArray polygons = new JSONArray();
				for (double[][] ring : coords) {
					polygons.put(ringToJson(ring));
				}
				return polygons;
			}
		}
	}

	private static JSONArray pointToJson(double[] point) {
		JSONArray json = new JSONArray();
		json.put(point[0]);
		json.put(point[1]);
		return json;
	}

	private static JSONArray ringToJson(double[][] ring) {
		JSONArray ringJson = new JSONArray();
		for (double[] point : ring) {
			ringJson.put(pointToJson(point));
		}
		return ringJson;
	}

	private static double[][][] parseCoordinates(OSMGeometryType type, JSONArray json) {
		if (json == null) {
			return null;
		}
		switch (type) {
			case POINT:
				// A point comes back as a single ring holding a single pair, which matches the
				// coords[0][0] that the writer reads.
				return new double[][][]{{{json.getDouble(0), json.getDouble(1)}}};
			case LINE:
				return new double[][][]{parseRing(json)};
			case POLYGON:
			case MULTIPOLYGON:
			default: {
				double[][][] polygons = new double[json.length()][][];
				for (int i = 0; i < json.length(); i++) {
					polygons[i] = parseRing(json.getJSONArray(i));
				}
				return polygons;
			}
		}
	}

	/**
	 * Only the first two numbers of each point are kept; any further values are dropped.
	 */
	private static double[][] parseRing(JSONArray ringJson) {
		double[][] ring = new double[ringJson.length()][];
		for (int i = 0; i < ringJson.length(); i++) {
			JSONArray point = ringJson.getJSONArray(i);
			ring[i] = new double[]{point.getDouble(0), point.getDouble(1)};
		}
		return ring;
	}
}
