/*
 * Supplies SettingsDefaults by reading the AppSettings properties each time a getter is called, so
 * a changed preference shows up on the next call with nothing cached here. The OSM cache, canvas
 * and export getters map one-to-one onto AppSettings accessors; only the devices profile path is
 * computed here, from user.home.
 */
package com.dradara.desktop.settings4;

import com.dradara.project.devices.SettingsDefaults;

import java.nio.file.Paths;

/**
 * Значения по умолчанию из настроек пользователя (Preferences).
 */
public final class PreferencesEditorSettings implements SettingsDefaults {


	public PreferencesEditorSettings() {
	}

	@Override
	public boolean isOsmCacheInProject() {
		return AppSettings.osmTileCacheInProjectProperty().get();
	}

	@Override
	public String getOsmCachePath() {
		return AppSettings.osmTileCachePathProperty().get();
	}

	@Override
	public int getDefaultCanvasWidth() {
		return AppSettings.defaultCanvasWidthProperty().get();
	}

	@Override
	public int getDefaultCanvasHeight() {
		return AppSettings.defaultCanvasHeightProperty().get();
	}

	@Override
	public boolean isCanvasShowCheckerboard() {
		return AppSettings.defaultCanvasShowCheckerboardProperty().get();
	}

	@Override
	public int getDefaultExportVideoWidth() {
		return AppSettings.defaultExportVideoWidthProperty().get();
	}

	@Override
	public int getDefaultExportVideoHeight() {
		return AppSettings.defaultExportVideoHeightProperty().get();
	}

	@Override
	public double getDefaultExportVideoFps() {
		return AppSettings.defaultExportVideoFpsProperty().get();
	}

	@Override
	public int getDefaultExportLayerWidth() {
		return AppSettings.defaultExportLayerWidthProperty().get();
	}

	@Override
	public int getDefaultExportLayerHeight() {
		return AppSettings.defaultExportLayerHeightProperty().get();
	}

	@Override
	public String getDevicesGlobalProfilePath() {
		// Gives null when user.home is unset or empty, otherwise e.g.
		// /home/u/.dradara/devices.json.
		var userHome = System.getProperty("user.home");
		if(userHome == null || userHome.isEmpty()) return null;
		return Paths.get(userHome, ".dradara", "devices.json").toString();
	}
}
