/*
 * Presents vector map data as a property with a fixed name and a caller-chosen title. Feature and
 * status requests are forwarded to the source OSMVectorSourceRegistry returns at call time, so
 * nothing is cached here and a source change applies on the next call.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.vector.IOSMVectorSource;
import com.dradara.sdk.vector.OSMVectorSourceRegistry;
import com.dradara.sdk.vector.OSMVectorSourceStatus;
import com.dradara.sdk.vector.OSMVectorTile;

/**
 * Свойство доступа к векторным данным карты через источник из {@link OSMVectorSourceRegistry}.
 */
public class MapVectorProperty implements IProperty {

	public static final String NAME = "mapVector";

	private final String title;

	public MapVectorProperty() {
		// The default title is a plain literal, not a localization key.
		this("Map data");
	}

	public MapVectorProperty(String title) {
		this.title = title;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getTitle() {
		return title;
	}

	// region Делегирование к источнику реестра

	public OSMVectorTile getFeatures(String typeKey, int z, int x, int y) {
		// The type key and tile coordinates reach the source unchanged; the registry is looked up
		// again per call.
		return getSource().getFeatures(typeKey, z, x, y);
	}

	public OSMVectorTile getFeaturesBlocking(String typeKey, int z, int x, int y, int maxTimeoutMs) {
		return getSource().getFeaturesBlocking(typeKey, z, x, y, maxTimeoutMs);
	}

	public OSMVectorSourceStatus getStatus() {
		return getSource().getStatus();
	}

	private static IOSMVectorSource getSource() {
		return OSMVectorSourceRegistry.get();
	}

	// endregion
}
