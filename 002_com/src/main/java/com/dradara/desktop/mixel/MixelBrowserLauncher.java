package com.dradara.desktop.mixel;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;

/**
 * Opens the mixel browser tab when the one-shot flag allows it.
 */
public final class MixelBrowserLauncher {

	private static final String SHOW_ONCE_KEY = "dbeditor.showMixelBrowserOnce";

	private MixelBrowserLauncher() {

	}

	public static void showOnce() {
		// Returns early once the flag has been used.
		if (!AppSettings.runOnce("global", SHOW_ONCE_KEY)) {
			return;
		}

		MainWindow.getInstance().getTabPaneManager().activatePage("MixelBrowser");
	}
}
