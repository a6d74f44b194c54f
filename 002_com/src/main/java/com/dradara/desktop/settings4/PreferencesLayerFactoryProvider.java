/*
 * Each getContext call fetches the layer factory from MainWindow.getInstance() rather than keeping
 * its own copy.
 */
package com.dradara.desktop.settings4;

import com.dradara.layer.LayerRegistry;
import com.dradara.context.ContextProvider;
import com.dradara.desktop.core.MainWindow;

public final class PreferencesLayerFactoryProvider implements ContextProvider {

	@Override
	public LayerRegistry getContext() {
		return MainWindow.getInstance().getLayerFactory();
	}
}
