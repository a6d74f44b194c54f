/*
 * Shows a scrollable property list for the current page seed and rebuilds it whenever the seed
 * changes.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.app.DisplayHost;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.SeedPage;
import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.controls.PropertyListPane;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesPage extends SeedPage<Node> implements SubPage<Node>
{
    private static final Logger LOG = LoggerFactory.getLogger(PropertiesPage.class);
    public static final String PAGE_ID = "Properties";
    public static final String TITLE_KEY = PAGE_ID + ".title";

    private final ReadOnlyStringProperty title = localizedProperty(TITLE_KEY);

    private final ScrollPane scrollPane;

    public PropertiesPage()
    {
        scrollPane = new ScrollPane();
        // Fitting to width makes the list stretch with the pane instead of scrolling sideways.
        scrollPane.setFitToWidth(true);
        scrollPane.setMaxHeight(Double.MAX_VALUE);
    }

    @Override
    public Node getPane()
    {
        return scrollPane;
    }

    @Override
    public String getPageName()
    {
        return PAGE_ID;
    }

    @Override
    public ReadOnlyStringProperty titleProperty()
    {
        return title;
    }

    /**
     * The old list is dropped first, so a seed that is not a DisplayHost, including null, leaves
     * the pane empty; otherwise a fresh PropertyListPane is built from the host's display group
     * and refreshed before it is shown.
     */
    @Override
    protected final void onPageSeedChanged(IdentifiedPage seed)
    {
        scrollPane.setContent(null);
        if (!(seed instanceof DisplayHost host))
            return;

        final PropertyListPane list = new PropertyListPane();
        list.setList(host.getDisplayGroup());
        list.refresh();
        scrollPane.setContent(list);
    }
}
