/*
 * Builds a page that shows one sync-time correction block inside a vertically scrolling container,
 * under a fixed page name and a localized title. The block is passed to addChildren, and its pane
 * sits in a padded VBox that the ScrollPane returned by getPane wraps.
 */
package com.dradara.desktop.devicelist;

import com.dradara.common.Titled;
import com.dradara.desktop.app.SeedPage;
import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.synctime.SyncTimeCorrectionBlock;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

public final class TimeHarvestPage extends SeedPage<Node> implements SubPage<Node>  {
    public static final String PAGE_NAME = "TimeHarvest";
    public static final String TITLE_KEY = PAGE_NAME + ".title";

    /**
     * The title is looked up under the key "TimeHarvest.title".
     */
    private final ReadOnlyStringProperty title = localizedProperty(TITLE_KEY);
    private final ScrollPane scrollPane;
    private final VBox content;
    private final SyncTimeCorrectionBlock timeHarvestPane;

    public TimeHarvestPage() {
        timeHarvestPane = new SyncTimeCorrectionBlock();

        // The block is passed to addChildren as a one-element Titled array.
        addChildren(new Titled[]{timeHarvestPane});

        // Uses 8 px spacing between children and 8 px padding on every side.
        content = new VBox(8);
        content.setPadding(new Insets(8));
        content.getChildren().add(timeHarvestPane.getPane());

        scrollPane = new ScrollPane(content);
        // The content follows the viewport width, so only vertical scrolling occurs.
        scrollPane.setFitToWidth(true);
        // A transparent background and border let the scroll pane blend into its parent.
        scrollPane.setStyle("-fx-background-color: transparent; -fx-box-border: transparent;");
    }

    @Override
    public Node getPane() {
        return scrollPane;
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public ReadOnlyStringProperty titleProperty() {
        return title;
    }
}
