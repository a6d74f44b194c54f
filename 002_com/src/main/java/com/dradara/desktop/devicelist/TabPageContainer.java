/*
 * Hosts sub-pages as tabs and lets callers add a page, select a page or look one up by its page
 * name. Each lookup walks the tab list in order, considers only ContainerTab entries and returns
 * the first whose page name equals the given name, or null when none does. getPane casts the
 * host's pane to SplitPaneWrap, the type createTabPane builds.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.app.TabHost;
import com.dradara.desktop.harvest.panels.HarvestPanelManager;

import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TabPageContainer extends TabHost {
	protected static final Logger logger = LoggerFactory.getLogger(HarvestPanelManager.class);

	@Override
	public SplitPaneWrap getPane() {
		return (SplitPaneWrap) super.getPane();
	}

	/**
	 * Returns the page of the first tab with a matching name, or null when no tab matches.
	 */
	public final SubPage findPage(String pageName) {
		for (Tab tab : getPane().getTabs()) {
			if (tab instanceof ContainerTab page && page.getPage().getPageName().equals(pageName)) {
				return (SubPage) page.getPage();
			}
		}
		return null;
	}

	public final ContainerTab findTab(String pageName) {
		for (Tab tab : getPane().getTabs()) {
			if (tab instanceof ContainerTab page && page.getPage().getPageName().equals(pageName)) {
				return page;
			}
		}
		return null;
	}

	/**
	 * An unknown name is only logged, so the current selection stays as it was.
	 */
	public final void selectPage(String pageName) {
		ContainerTab page = findTab(pageName);
		if (page == null) {
			logger.warn("Tab page '{}' not found", pageName);
			return;
		}
		getPane().getSelectionModel().select(page);
	}

	public final void addPage(SubPage page) {
		addTab(new ContainerTab(page));
	}

	/**
	 * Removes the first tab with the name and returns it, or returns null and leaves the tabs
	 * untouched when none matches.
	 */
	private ContainerTab closePage(String pageName) {
		var page = findTab(pageName);
		if (page == null) {
			return null;
		}
		removeTab(page);
		return page;
	}

	@Override
	protected final TabHost.TabArea createTabPane() {
		SplitPaneWrap pane = new SplitPaneWrap();
		// Keeps the tab area at its size when an enclosing SplitPane is resized with its parent.
		SplitPane.setResizableWithParent(pane, Boolean.FALSE);
		return pane;
	}

	public class SplitPaneWrap extends TabHost.TabArea {
		/**
		 * The private constructor limits creation to the enclosing container, which makes these
		 * through createTabPane.
		 */
		private SplitPaneWrap() {
			super();
		}

		@Override
		public TabPageContainer getWrap() {
			return (TabPageContainer) super.getWrap();
		}
	}

	public final class ContainerTab extends TabHost.PageTab {
		/**
		 * The private constructor limits creation to the enclosing container, which makes these
		 * through addPage.
		 */
		private ContainerTab(SubPage page) {
			super(page);
		}

		@Override
		public final TabPageContainer getWrap() {
			return (TabPageContainer) super.getWrap();
		}
	}
}
