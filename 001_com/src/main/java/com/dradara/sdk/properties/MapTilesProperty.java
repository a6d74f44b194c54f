/*
 * Presents map tiles as a property with a fixed name and a caller-chosen title. Each tile or
 * status request is forwarded to the source OSMTileSourceRegistry returns at call time, so no
 * source is cached here and a newly registered source is used immediately.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.osm.IOSMTileSource;
import com.dradara.sdk.osm.OSMTile;
import com.dradara.sdk.osm.OSMTileSourceRegistry;
import com.dradara.sdk.osm.OSMTileSourceStatus;

/**
 * Свойство доступа к тайлам карты через источник из {@link OSMTileSourceRegistry}.
 */
public class MapTilesProperty implements IProperty {

	public static final String NAME = "mapTiles";

	private final String title;

	public MapTilesProperty() {
		// The default title is a plain literal, not a localization key.
		this("Map tiles");
	}

	public MapTilesProperty(String title) {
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

	public OSMTile getTile(int z, int x, int y) {
		return getSource().getTile(z, x, y);
	}

	public OSMTile getTileBlocking(int z, int x, int y, int maxTimeoutMs) {
		// The timeout argument is handed to the source as is, in milliseconds per its name.
		return getSource().getTileBlocking(z, x, y, maxTimeoutMs);
	}

	public OSMTileSourceStatus getStatus() {
		return getSource().getStatus();
	}

	private static IOSMTileSource getSource() {
		return OSMTileSourceRegistry.get();
	}

	// endregion
}
