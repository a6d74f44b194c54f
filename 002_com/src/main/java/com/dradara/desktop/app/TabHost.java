/*
 * A menu page that hosts other pages as tabs in a TabArea built by the subclass. Each PageTab
 * shows a page's pane and takes its title from the page, adding a "* " mark while a Saveable page
 * has unsaved changes. It asks whether to save, discard or cancel on close and disposes the page
 * once closed. Changes to the tab list and snapshots of it lock on the tab pane. onRefresh
 * refreshes every tab's page, and promptSaveAll and getUnsavedTabs support closing many pages at
 * once.
 */
package com.dradara.desktop.app;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dradara.desktop.devicelist.TabPageContainer;
import com.dradara.desktop.dialogs.DialogStyler;

public abstract class TabHost extends MenuPage<TabHost.TabArea> {

    protected static final Logger LOG = LoggerFactory.getLogger(TabHost.class);
    private final TabArea tabPane;
    /**
     * Mirrors whether the tab list is empty, so callers can bind to it. It starts true and is
     * updated by a list listener on every change.
     */
    private final ReadOnlyBooleanProperty tabItemsEmpty;

    private static final String SAVE_PROMPT = "SavePrompt";
    private static final String TITLE_KEY = SAVE_PROMPT + ".title";
    private static final String HEADER_KEY = SAVE_PROMPT + ".header";
    private static final String SAVE_KEY = SAVE_PROMPT + ".save";
    private static final String DISCARD_KEY = SAVE_PROMPT + ".discard";
    private static final String CANCEL_KEY = SAVE_PROMPT + ".cancel";
    private static final String ALL_HEADER_KEY = SAVE_PROMPT + ".allHeader";
    private static final String ALL_SAVE_KEY = SAVE_PROMPT + ".allSave";

    protected TabHost() {
        // createTabPane is called from this constructor, so it runs before any subclass field
        // initializers.
        tabPane = createTabPane();
        tabPane.setMinWidth(200);
        tabPane.setStyle("-fx-open-tab-animation: NONE; -fx-close-tab-animation: NONE;");
        // Close buttons are hidden, and tabs can be dragged to reorder them.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setTabDragPolicy(TabPane.TabDragPolicy.REORDER);
        tabItemsEmpty = new SimpleBooleanProperty(true);

        tabPane.getTabs().addListener((ListChangeListener<Tab>) c -> {
            ((SimpleBooleanProperty) tabItemsEmpty).set(c.getList().isEmpty());
        });
    }

    @Override
    public TabArea getPane() {
        return tabPane;
    }

    public ReadOnlyBooleanProperty tabItemsEmptyProperty() {
        return tabItemsEmpty;
    }

    private boolean hasNoTabs() {
        return getPane().getTabs().isEmpty();
    }

    protected abstract TabArea createTabPane();

    /**
     * Adds and selects the tab under the tab pane's monitor, the same lock that removeTab and
     * onRefresh use.
     */
    public final void addTab(PageTab tab) {
        synchronized (tabPane) {
            getPane().getTabs().add(tab);
            getPane().getSelectionModel().select(tab);
        }
    }

    public final void removeTab(PageTab tab) {
        synchronized (tabPane) {
            getPane().getTabs().remove(tab);
        }
    }

    @Override
    protected final long refreshIntervalMillis() {
        // A 1 ms interval lets nearly every refresh call through. Each tab's page still throttles
        // by its own interval.
        return 1;
    }

    @Override
    public final void onRefresh() {
        Tab[] tabs;
        synchronized (tabPane) {
            // Copies the tabs under the lock and refreshes them outside it. Page refreshes
            // therefore do not hold the lock, and tabs added or removed in the meantime do not
            // affect the loop. Every PageTab's page must be a MenuPage, or the cast throws.
            tabs = tabPane.getTabs().toArray(new Tab[0]);
        }

        for (Tab tab : tabs) {
            if (tab instanceof PageTab) {
                PageTab pageTab = (PageTab) tab;
                ((MenuPage<?>) pageTab.getPage()).refresh();
            }
        }
    }

    /**
     * An inner class, so each tab reaches its TabHost through getWrap.
     */
    public abstract class PageTab extends Tab {
        private final Page page;

        protected PageTab(Page page) {
            this.page = page;

            ReadOnlyStringProperty property = page.titleProperty();
            ReadOnlyBooleanProperty needToSaveProperty = null;
            if(page instanceof Saveable) {
                needToSaveProperty = ((Saveable) page).needToSaveProperty();
            }
            StringBinding binding;
            // Prefixes the title with "* " while the page has unsaved changes.
            Callable<String> title = new Callable<String>() {
                @Override
                public String call() throws Exception {
                    String back = property.get();
                    if (page instanceof Saveable) {
                        Saveable saveable = (Saveable) page;
                        if (saveable.needToSaveProperty().get()) {
                            back = "* " + back;
                        }
                    }
                    return back;
                }
            };
            // The binding depends on the needToSave flag only for Saveable pages. For example, a
            // page titled "Report" with unsaved changes shows "* Report", and the mark disappears
            // when the flag clears.
            if(needToSaveProperty == null) {
                binding = Bindings.createStringBinding(title, property);
            }else{
                binding = Bindings.createStringBinding(title, property, needToSaveProperty);
            }
            textProperty().bind(binding);
            setContent(page.getPane());
            setOnCloseRequest(event -> {
                Page tabPage = this.page;
                if (tabPage instanceof Saveable) {
                    Saveable saveable = (Saveable) tabPage;
                    if (saveable.needToSaveProperty().get()) {
                        // SAVE saves and then lets the tab close; CANCEL consumes the event so the
                        // tab stays open; DISCARD closes without saving. Pages with nothing to
                        // save close without a prompt.
                        SaveChoice choice =
                                promptSave(property.get());
                        switch (choice) {
                            case SAVE:
                                saveable.save();
                                break;
                            case CANCEL:
                                event.consume();
                                break;
                            case DISCARD:
                                break;
                        }
                    }
                }
            });
            // Runs only after a close that was not consumed, so a cancelled close keeps the page
            // alive.
            setOnClosed(event -> getPage().dispose());
        }

        public Page getPage() {
            return page;
        }

        public TabHost getWrap() {
            return TabHost.this;
        }

        private void disposePage() {
            getPage().dispose();
        }
    }

    public enum SaveChoice {
        SAVE, DISCARD, CANCEL
    }

    private SaveChoice promptSave(String name) {
        ButtonType btnSave = new ButtonType(translate(SAVE_KEY));
        ButtonType btnDiscard = new ButtonType(translate(DISCARD_KEY));
        ButtonType btnCancel = new ButtonType(translate(CANCEL_KEY), ButtonBar.ButtonData.CANCEL_CLOSE);

        // The "{title}" placeholder in the header is replaced by the page title. Closing the
        // dialog without pressing a button counts as cancel. The result is matched by identity
        // against the ButtonTypes created in this call.
        ButtonType result = DialogStyler.create().withTitle(translate(TITLE_KEY))
                .withHeader(translate(HEADER_KEY).replace("{title}", name))
                .withButtons(btnSave, btnDiscard, btnCancel)
                .showAndWait().orElse(btnCancel);
        return result == btnSave ? SaveChoice.SAVE
                : result == btnDiscard ? SaveChoice.DISCARD
                : SaveChoice.CANCEL;
    }

    /**
     * The same dialog, for many pages at once, with save-all mapped to SAVE. It only returns the
     * choice; nothing is saved here.
     */
    public final SaveChoice promptSaveAll() {
        ButtonType btnSaveAll = new ButtonType(translate(ALL_SAVE_KEY));
        ButtonType btnDiscard = new ButtonType(translate(DISCARD_KEY));
        ButtonType btnCancel = new ButtonType(translate(CANCEL_KEY), ButtonBar.ButtonData.CANCEL_CLOSE);

        ButtonType result = DialogStyler.create().withTitle(translate(TITLE_KEY))
                .withHeader(translate(ALL_HEADER_KEY))
                .withButtons(btnSaveAll, btnDiscard, btnCancel)
                .showAndWait().orElse(btnCancel);
        return result == btnSaveAll ? SaveChoice.SAVE
                : result == btnDiscard ? SaveChoice.DISCARD
                : SaveChoice.CANCEL;
    }

    /**
     * Collects the Saveable pages whose flag is set, in tab order. Tabs that are not PageTabs and
     * pages that are not Saveable are skipped.
     */
    public List<Saveable> getUnsavedTabs() {
        List<Saveable> unsaved = new ArrayList<>();
        for (Tab tab : getPane().getTabs()) {
            if (tab instanceof PageTab) {
                PageTab pageTab = (PageTab) tab;
                Page page = pageTab.getPage();
                if (page instanceof Saveable) {
                    Saveable saveable = (Saveable) page;
                    if (saveable.needToSaveProperty().get()) {
                        unsaved.add(saveable);
                    }
                }
            }
        }
        return unsaved;
    }

    /**
     * An inner TabPane, so the pane can reach its host through getWrap. Subclasses create it in
     * createTabPane.
     */
    public abstract class TabArea extends TabPane {
        protected TabArea() {

        }

        public TabHost getWrap() {
            return TabHost.this;
        }
    }
}
