package com.dradara.desktop.settings4;

import com.dradara.layer.LayerRegistry;
import com.dradara.layer.registry.LayerFactoryProvider;
import com.dradara.desktop.core.MainWindow;

public final class PreferencesLayerFactoryProvider implements LayerFactoryProvider {

	@Override
	public LayerRegistry getLayerFactory() {
		// Looked up on every call rather than cached at construction.
		return MainWindow.getInstance().getLayerFactory();
	}
}
