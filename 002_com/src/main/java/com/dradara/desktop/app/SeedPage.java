/*
 * Base for menu pages that follow the main window's selected page. The constructor registers a
 * listener on pageSeedSelectedProperty, and each change is passed to onPageSeedChanged with only
 * the new value. dispose removes the listener before the rest of the disposal chain runs. The
 * nested SectionPane and ContentBox are layout helpers.
 */
package com.dradara.desktop.app;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public abstract class SeedPage<T extends Node> extends MenuPage<T> {

    public SeedPage() {
        super();
        getDradara().pageSeedSelectedProperty().addListener(seedListener);
    }

    /**
     * The listener is held in a field so the same instance can be removed in dispose. It is
     * initialized before the constructor body runs, so addListener never receives null.
     */
    private final ChangeListener<IdentifiedPage> seedListener = (observable, oldValue, newValue) ->
            notifySeedChanged(observable, oldValue, newValue);

    public ReadOnlyObjectProperty<IdentifiedPage> pageSeedSelectedProperty() {
        return getDradara().pageSeedSelectedProperty();
    }

    public IdentifiedPage getPageSeedSelected() {
        return pageSeedSelectedProperty().get();
    }

    /**
     * Does nothing by default; the old value and the observable are not passed on.
     */
    protected void onPageSeedChanged(IdentifiedPage newValue) {
    }

    @Override
    public void dispose() {
        getDradara().pageSeedSelectedProperty().removeListener(seedListener);
        super.dispose();
    }

    private static void reset() {
    }

    private void notifySeedChanged(ObservableValue observable, IdentifiedPage oldValue, IdentifiedPage newValue) {
        onPageSeedChanged(newValue);
    }

    public static final class SectionPane extends TitledPane {
        private final VBox contentBox = new VBox();

        /**
         * A non-collapsible titled pane whose title follows the given property. Regions go into a
         * VBox with 10 px padding and spacing, each stretched to full width. The constructor is
         * private, so only code inside SeedPage can build one.
         */
        private SectionPane(ReadOnlyStringProperty property, Region... regions) {
            setCollapsible(false);
            textProperty().bind(property);
            setMaxHeight(Double.MAX_VALUE);
            contentBox.setStyle("-fx-padding: 10px;");
            contentBox.setSpacing(10);
            setContent(contentBox);

            for (Region region : regions) {
                addRegion(region);
            }
        }

        private void addRegion(Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
            contentBox.getChildren().add(region);
        }

        private void addRegions(Region... regions) {
            for (Region region : regions) {
                addRegion(region);
            }
        }

        public final VBox getContentNode() {
            return contentBox;
        }
    }

    public static final class ContentBox extends VBox {
    }
}
