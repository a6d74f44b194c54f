/*
 * Presents map places as a property with a fixed name and a caller-chosen title. Every query is
 * forwarded to whatever source OSMPlaceSourceRegistry returns at the moment of the call. Because
 * no source is kept, registering a different source changes the results of the next call.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.vector.IOSMPlaceSource;
import com.dradara.sdk.vector.OSMPlaceSourceRegistry;
import com.dradara.sdk.vector.OSMVectorSourceStatus;
import com.dradara.sdk.vector.OSMVectorTile;

import java.util.Set;

/**
 * Свойство доступа к местам карты через источник из {@link OSMPlaceSourceRegistry}.
 */
public class MapPlacesProperty implements IProperty {

	public static final String NAME = "mapPlaces";

	private final String title;

	public MapPlacesProperty() {
		// The default title is a plain literal, not a localization key.
		this("Places");
	}

	public MapPlacesProperty(String title) {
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

	public OSMVectorTile getPlaces(int z, int x, int y, Set<String> typeKeys) {
		// Tile coordinates and the type-key set are passed through unchanged; the registry is
		// consulted anew on each call.
		return getSource().getPlaces(z, x, y, typeKeys);
	}

	public OSMVectorTile getPlacesBlocking(int z, int x, int y, Set<String> typeKeys, int maxTimeoutMs) {
		return getSource().getPlacesBlocking(z, x, y, typeKeys, maxTimeoutMs);
	}

	public OSMVectorSourceStatus getStatus() {
		return getSource().getStatus();
	}

	private static IOSMPlaceSource getSource() {
		return OSMPlaceSourceRegistry.get();
	}

	// endregion
}
