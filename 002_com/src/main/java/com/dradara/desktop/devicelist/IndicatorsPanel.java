/*
 * Shows a searchable JavaFX list of indicator rows, backed by the shared IndicatorsPanelState
 * model that holds the search text, favourites, each row's display mode and its chosen figures.
 * Each user action writes to that model and then calls reset, which runs on the FX thread, saves
 * the state changer and syncs the ListView items with the model's rows. onRefresh does the same,
 * but only when the changer reports a change. Each IndicatorCell draws one row and can expand it
 * into a figure checklist or an info block, remembering what it last expanded. A row is added to
 * the mixel by double-click, by context menu, or by dragging it onto the canvas of the selected
 * page, and attachDropTarget moves the drop handlers to the new canvas whenever the page changes.
 */
package com.dradara.desktop.devicelist;

import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.FigureWrap;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.app.BasePage;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.MixelHost;
import com.dradara.desktop.app.MenuPage;
import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.indicatorpanel.DisplayMode;
import com.dradara.desktop.indicatorpanel.IndicatorItem;
import com.dradara.desktop.indicatorpanel.IndicatorsPanelState;
import com.dradara.desktop.renderlog.MixelCanvasView;
import com.dradara.desktop.renderlog.SourceEditorPage;
import com.dradara.layer.Layer;
import com.dradara.layer.VisibleUnit;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.util.TagsUtil;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public final class IndicatorsPanel
extends MenuPage<Node>
implements SubPage<Node> {

    /**
     * Custom drag format. A row drag puts only the indicator UID under it, and the canvas accepts
     * a drop only when this format is present.
     */
    public static final DataFormat INDICATOR_UID_FORMAT =
    new DataFormat("application/x-dradara-indicator-uid");

    public static final String PAGE_NAME = "IndicatorsPanel";

    public static final String TITLE_KEY = "IndicatorsPanel.title";
    /**
     * Each key below is paired with a property from localizedProperty, and that property is bound
     * to a prompt, tooltip or menu text so the shown string follows the key's translation.
     */
    private final ReadOnlyStringProperty titleBinding =
    localizedProperty(TITLE_KEY);

    public static final String SEARCH_PROMPT_KEY = "IndicatorsPanel.searchPrompt";
    private final ReadOnlyStringProperty promptBinding =
    localizedProperty(SEARCH_PROMPT_KEY);

    public static final String TOOLTIP_ADD_KEY = "IndicatorsPanel.tooltip.add";
    private final ReadOnlyStringProperty addTooltipBinding =
    localizedProperty(TOOLTIP_ADD_KEY);

    public static final String TOOLTIP_FAVORITE_KEY = "IndicatorsPanel.tooltip.favorite";
    private final ReadOnlyStringProperty favoriteTooltipBinding =
    localizedProperty(TOOLTIP_FAVORITE_KEY);

    public static final String TOOLTIP_INFO_KEY = "IndicatorsPanel.tooltip.info";
    private final ReadOnlyStringProperty infoTooltipBinding =
    localizedProperty(TOOLTIP_INFO_KEY);

    public static final String MENU_ADD_TO_MIXEL_KEY = "IndicatorsPanel.menu.addToMixel";
    private final ReadOnlyStringProperty addToMixelTextBinding =
    localizedProperty(MENU_ADD_TO_MIXEL_KEY);

    public static final String MENU_ADD_TO_SELECTED_KEY = "IndicatorsPanel.menu.addToSelected";
    private final ReadOnlyStringProperty addToSelectedTextBinding =
    localizedProperty(MENU_ADD_TO_SELECTED_KEY);

    public static final String MENU_SHOW_INFO_KEY = "IndicatorsPanel.menu.showInfo";
    private final ReadOnlyStringProperty showInfoTextBinding =
    localizedProperty(MENU_SHOW_INFO_KEY);

    public static final String MENU_HIDE_INFO_KEY = "IndicatorsPanel.menu.hideInfo";
    private final ReadOnlyStringProperty hideInfoTextBinding =
    localizedProperty(MENU_HIDE_INFO_KEY);

    public static final String INFO_DESCRIPTION_KEY = "IndicatorsPanel.info.description";
    /**
     * Plain strings, not properties; buildInfoBox reads them as the small section headings of the
     * info block.
     */
    private String infoDescription;

    public static final String INFO_AUTHOR_KEY = "IndicatorsPanel.info.author";
    private String infoAuthor;

    public static final String INFO_PLAGIN_KEY = "IndicatorsPanel.info.plagin";
    private String infoPlagin;

    public static final String INFO_UID_KEY = "IndicatorsPanel.info.uid";
    private String infoUid;

    private final BorderPane borderPane = new BorderPane();
    /**
     * Layer above the list where the animation snapshots are drawn; it is added after borderPane
     * in the StackPane, so it paints on top.
     */
    private final Pane overlayPane = new Pane(); 
    private final StackPane rootPane = new StackPane(borderPane, overlayPane);

    /**
     * Shared model taken from the application; the handlers write to it, and the list is redrawn
     * from its getPanelState().rows.
     */
    private final IndicatorsPanelState indicatorsModel;
    /**
     * Paired with onRefresh: save() is called on each applied reset, and hasChanged() decides
     * whether a timed refresh needs to rebuild.
     */
    private final IndicatorsPanelState.PanelStateChanger stateSaver;

    private final TextField searchField = new TextField();
    private final ListView<IndicatorItem> listView = new ListView<>();

    /**
     * True while a reset is queued or running, so repeated calls that come in before it runs
     * collapse into one.
     */
    private final AtomicBoolean saveScheduled = new AtomicBoolean(false);

    /**
     * Builds the search bar above the list, with the overlay stacked over both, then loads the
     * first rows and hooks the drop target to the selected page.
     */
    public IndicatorsPanel() {
        indicatorsModel = getDradara().getIndicatorsModel();
        stateSaver = new IndicatorsPanelState.PanelStateChanger(indicatorsModel);

        searchField.promptTextProperty().bind(promptBinding);
        searchField.setText(indicatorsModel.getSearchText());
        // Each edit is stored in the model before reset, so the rebuilt rows use the new search
        // text.
        searchField.textProperty().addListener((obs, old, val) -> {
            indicatorsModel.setSearchText(val);
            reset();
        });

        Label searchClear = new Label("✕");
        searchClear.setStyle(
            "-fx-text-fill: -color-text-tertiary; -fx-cursor: hand; " +
            "-fx-font-size: 12px; -fx-padding: 0 8 0 8;"
            );
        // Clearing the field fires the text listener, which stores the empty search and resets the
        // list. Consuming the press keeps it from reaching the field underneath.
        searchClear.setOnMousePressed(e -> {
            searchField.clear();
            e.consume();
        });
        searchClear.visibleProperty().bind(searchField.textProperty().isNotEmpty());
        // Bound to visibility, so the hidden label also takes no layout space.
        searchClear.managedProperty().bind(searchClear.visibleProperty());

        StackPane searchWrap = new StackPane(searchField, searchClear);
        StackPane.setAlignment(searchClear, Pos.CENTER_RIGHT);
        // Picking by shape rather than by bounds means only the painted glyph catches clicks, and
        // the rest of the stacked area still reaches the text field.
        searchClear.setPickOnBounds(false);
        HBox.setHgrow(searchWrap, Priority.ALWAYS);

        HBox topBar = new HBox(8, searchWrap);
        topBar.setPadding(new Insets(8));
        topBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(searchField, Priority.ALWAYS);

        listView.getStyleClass().add("indicators-list");
        listView.setCellFactory(lv -> new IndicatorCell());
        // A non-positive fixed size turns fixed sizing off, so each row measures its own height
        // and expanded rows grow taller.
        listView.setFixedCellSize(-1);

        borderPane.setTop(topBar);
        borderPane.setCenter(listView);

        // Mouse-transparent so the ghost images never intercept clicks meant for the list beneath.
        overlayPane.setMouseTransparent(true);
        overlayPane.setPickOnBounds(false);

        // Fills the list with the model's rows once at construction.
        createContextMenu(indicatorsModel.getPanelState().rows);
        
        // The drop handlers follow the selected page: they are reattached on each selection
        // change, and once now for the page that is already selected.
        getDradara().getTabPaneManager().getTabPaneSeed().selectedPageSeedProperty().addListener((obs, oldPage, newPage) -> attachDropTarget(newPage));
        attachDropTarget(BasePage.getDradara().getTabPaneManager().getTabPaneSeed().selectedPageSeedProperty().get());
    }

    /**
     * Canvas that currently carries this panel's drop handlers, or null. It is kept so the
     * handlers can be taken off when the selection changes.
     */
    private javafx.scene.canvas.Canvas dropCanvas;

    private void attachDropTarget(IdentifiedPage page) {
        // Clearing the previous canvas first means at most one canvas responds to indicator drops.
        if (dropCanvas != null) {
            dropCanvas.setOnDragOver(null);
            dropCanvas.setOnDragDropped(null);
            dropCanvas = null;
        }

        // A page that is not a MixelHost, or that has no canvas view or no canvas, is left with no
        // drop target at all.
        if (!(page instanceof MixelHost host)) return;
        MixelCanvasView mixelCanvas = host.getMixelCanvasSeed();
        if (mixelCanvas == null) return;

        javafx.scene.canvas.Canvas canvas = mixelCanvas.getCanvas();
        if (canvas == null) return;

        // Accepting COPY only for the indicator format lets other drags pass over the canvas
        // without offering a drop.
        canvas.setOnDragOver(e -> {
            if (e.getDragboard().hasContent(INDICATOR_UID_FORMAT)) {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();
        });

        canvas.setOnDragDropped(e -> {
            Dragboard db = e.getDragboard();
            boolean success = false;
            if (db.hasContent(INDICATOR_UID_FORMAT)) {
                String uid = (String) db.getContent(INDICATOR_UID_FORMAT);
                IndicatorWrap indicator = findIndicatorByUid(uid);
                if (indicator != null) {
                    // Drop coordinates are converted to unscaled player coordinates
                    double scale = host.getMixel().getPlayer().getScale().get();
                    // Example: a drop at (300, 150) with scale 1.5 places the indicator at (200,
                    // 100).
                    double x = e.getX() / scale;
                    double y = e.getY() / scale;
                    // The model's figure set for this indicator decides which figures the
                    // indicator is added with.
                    getDradara().addIndicatorAt(indicator, x, y,
                    indicatorsModel.getFigures(indicator));
                    success = true;
                }
            }
            // Reports false when the format is missing or the UID matches no indicator in any
            // plugin.
            e.setDropCompleted(success);
            e.consume();
        });

        dropCanvas = canvas;
    }

    /**
     * Walks each plugin's indicators in order and returns the first one whose UID equals the given
     * one, or null if none does. The cost grows with the total number of indicators across all
     * plugins.
     */
    private static IndicatorWrap findIndicatorByUid(String uid) {
        for (PluginWrap plugin : getDradara().getPlagins()) {
            for (IndicatorWrap indicator : plugin) {
                if (uid.equals(indicator.getUID())) return indicator;
            }
        }
        return null;
    }


    @Override
    public final Node getPane() {
        return rootPane;
    }

    @Override
    public final String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public final ReadOnlyStringProperty titleProperty() {
        return titleBinding;
    }

    @Override
    protected final long refreshIntervalMillis() {
        return 500;
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        // An idle panel only pays for this check; the list is rebuilt just when the changer
        // reports state that differs from what was last saved.
        if(!stateSaver.hasChanged())
            return;
        reset();
    }

    // Skips the request while one is already pending; the state is applied on the FX thread
    private void reset() {
        if (!saveScheduled.compareAndSet(false, true))
            return;

        // Reads the rows, saves the changer so the next hasChanged check starts from this state,
        // then syncs the list. The finally releases the flag even if syncing throws; otherwise
        // every later reset would be skipped.
        Runnable apply = () -> {
            try {
                List<IndicatorItem> items = indicatorsModel.getPanelState().rows;
                stateSaver.save();
                createContextMenu(items);
            } finally {
                saveScheduled.set(false);
            }
        };

        // On the FX thread the work runs at once, so the flag is already free when reset returns.
        // From other threads it is queued, and further calls are dropped until it runs.
        if (Platform.isFxApplicationThread()) {
            apply.run();
        } else {
            Platform.runLater(apply);
        }
    }

    // Replaces only changed items when the UID order is unchanged, otherwise the whole list
    private void createContextMenu(List<IndicatorItem> items) {
        ObservableList<IndicatorItem> current = listView.getItems();

        // Items are compared by position; the same UIDs in the same order count as one layout, so
        // rows are replaced one by one and cells keep their expanded state. When no row changed,
        // what changed is the favourite or availability the cells show, which the rows don't hold,
        // so the cells are refreshed.
        int currentSize = current.size();
        int newSize = items.size();

        // Example: current A,B,C and new A,B',C share their UIDs, so only index 1 is set. New
        // A,C,B, or a list of another size, falls through to setAll, which rebuilds every cell.
        if (currentSize == newSize) {
            boolean allSame = true;
            for (int i = 0; i < newSize; i++)
                if (!current.get(i).getIndicatorWrap().getUID().equals(items.get(i).getIndicatorWrap().getUID())) {
                    allSame = false;
                    break;
                }
            if (allSame) {
                // ListView.refresh recreates the visible cells. Their cleared expandedUid then
                // makes updateItem redraw the star and opacity instead of returning early.
                if (current.equals(items))
                    listView.refresh();
                for (int i = 0; i < newSize; i++)
                    if (!current.get(i).equals(items.get(i))) current.set(i, items.get(i));
                return;
            }
        }

        current.setAll(items);
    }

    /**
     * Renders one row as cellBox: a top row holding the expand arrow, name, tags, info button and
     * favourite button, plus at most one expanded box below it. The nodes are built once per cell
     * and reused as the list recycles the cell for other items.
     */
    private final class IndicatorCell extends ListCell<IndicatorItem> {

        private final Label titleLabel = new Label(); 

        private final Label infoButton = new Label("i");
        private final Label favoriteButton = new Label();

        private final HBox topRow;
        private final VBox cellBox;
        private final ContextMenu contextMenu;

        private final MenuItem addToMixelItem;
        private final MenuItem addToSelectedItem;
        private final MenuItem showInfoItem;

        /**
         * UID and mode the expanded box was last built for. They are null after the cell is
         * emptied or given a negative index, which forces a full redraw on the next item.
         */
        private DisplayMode expandedMode = null;
        private String expandedUid      = null;

        IndicatorCell() {
            setMaxWidth(Double.MAX_VALUE);
            // Zero preferred width with unbounded maximum lets the list, not the row's text, set
            // the row width.
            setPrefWidth(0);

            // Fixed 26 px width keeps names aligned whether the arrow glyph is shown or blank.
            titleLabel.setMinWidth(26);
            titleLabel.setPrefWidth(26);
            titleLabel.setAlignment(Pos.CENTER);
            titleLabel.setStyle(
                "-fx-text-fill: -color-text-secondary; " +
                "-fx-font-family: 'Segoe UI Symbol', 'Segoe UI', sans-serif; " +
                "-fx-font-size: 22px; -fx-font-weight: bold; -fx-cursor: hand;"
                );

            nameLabel.setStyle("-fx-font-weight: bold;");

            infoButton.setMinWidth(15);
            infoButton.setPrefWidth(15);
            infoButton.setAlignment(Pos.CENTER);
            infoButton.setStyle(
                "-fx-text-fill: -color-text-tertiary; -fx-cursor: hand; " +
                "-fx-border-color: -color-text-tertiary; -fx-border-radius: 8px; " +
                "-fx-padding: 0 4; -fx-font-size: 8px; -fx-font-weight: bold;"
                );
            infoButton.setTooltip(new Tooltip());
            infoButton.getTooltip().textProperty().bind(infoTooltipBinding);
            // Switches between INFO and NONE. A row in FIGURES mode goes straight to INFO, so only
            // one expanded box ever shows.
            infoButton.setOnMousePressed(e -> {
                IndicatorItem item = getItem();
                if (item == null) return;
                DisplayMode newMode = (item.getMode() == DisplayMode.INFO) ?
                DisplayMode.NONE :
                DisplayMode.INFO;
                indicatorsModel.setMode(item.getIndicatorWrap().getUID(), newMode);
                reset();
                e.consume();
            });

            favoriteButton.setStyle("-fx-cursor: hand;");
            favoriteButton.setTooltip(new Tooltip());
            favoriteButton.getTooltip().textProperty().bind(favoriteTooltipBinding);
            favoriteButton.setOnMousePressed(e -> {
                IndicatorItem item = getItem();
                if (item == null) return;
                // Read before toggling: the ghost slides down when a favourite is removed and up
                // when one is added.
                boolean wasFavorite = indicatorsModel.isFavorite(item.getIndicatorWrap().getUID());
                animateSnapshot(favoriteButton, Color.web("#F5C242"));

                IndicatorCell ic = this;
                // The row's scene position is converted into overlay coordinates, so the snapshot
                // lands exactly over the row.
                Bounds sceneB = ic.cellBox.localToScene(ic.cellBox.getBoundsInLocal());
                Point2D localPt = outerPanel().overlayPane.sceneToLocal(sceneB.getMinX(), sceneB.getMinY());

                SnapshotParameters sp = new SnapshotParameters();
                sp.setFill(Color.TRANSPARENT);
                WritableImage snap = ic.cellBox.snapshot(sp, null);
                ImageView iv = new ImageView(snap);
                iv.setLayoutX(localPt.getX());
                iv.setLayoutY(localPt.getY());
                iv.setMouseTransparent(true);

                outerPanel().overlayPane.getChildren().add(iv);
                outerPanel().overlayPane.toFront();

                // The ghost fades out while moving 40 px over 380 ms, then is removed from the
                // overlay; the real list is rebuilt at once by the reset below.
                double direction = wasFavorite ? 1 : -1;
                ParallelTransition pt = new ParallelTransition();
                FadeTransition ft = new FadeTransition(Duration.millis(380), iv);
                ft.setFromValue(1); ft.setToValue(0);
                ft.setInterpolator(Interpolator.EASE_IN);
                TranslateTransition tt = new TranslateTransition(Duration.millis(380), iv);
                tt.setFromY(0); tt.setToY(40 * direction);
                tt.setInterpolator(Interpolator.EASE_IN);
                pt.getChildren().addAll(ft, tt);
                pt.setOnFinished(ev -> outerPanel().overlayPane.getChildren().remove(iv));
                pt.play();

                indicatorsModel.toggleFavorite(item.getIndicatorWrap().getUID());
                reset();
                e.consume();
            });

            // A wrap length of 0 makes the chips wrap to the width the row gives them, not to a
            // default line length.
            tagsPane.setPrefWrapLength(0);

           
            VBox textBox = new VBox(2, nameLabel, tagsPane);
            textBox.setAlignment(Pos.CENTER_LEFT);
            // Zero minimum and preferred width with ALWAYS grow let the text column take whatever
            // space the fixed-width controls leave, and shrink below its content.
            textBox.setMinWidth(0);
            textBox.setPrefWidth(0);
            HBox.setHgrow(textBox, Priority.ALWAYS);

            topRow = new HBox(6, titleLabel, textBox, infoButton, favoriteButton);
            topRow.setAlignment(Pos.CENTER_LEFT);
            topRow.setPadding(new Insets(6, 8, 6, 4));

            // cellBox starts with only topRow at index 0. Index 1, when present, is the expanded
            // figures or info box.
            cellBox = new VBox(topRow);

            addToMixelItem = new MenuItem();
            addToMixelItem.textProperty().bind(addToMixelTextBinding);
            // Adds the row's indicator to the mixel together with the figures the model has chosen
            // for it.
            addToMixelItem.setOnAction(e -> {
                IndicatorItem item = getItem();
                if (item == null) return;
                BasePage.getDradara().addIndicator(
                    item.getIndicatorWrap(),
                    indicatorsModel.getFigures(item.getIndicatorWrap())
                    );
            });

            addToSelectedItem = new MenuItem();
            addToSelectedItem.textProperty().bind(addToSelectedTextBinding);
            // Adds the indicator as a child of the IndicatorNode selected in the current
            // SourceEditorPage. It does nothing when no such node is selected, the page is not a
            // SourceEditorPage, or the page has no player.
            addToSelectedItem.setOnAction(e -> {
                IndicatorItem item = getItem();
                if (item == null) return;
                IndicatorWrap wrap = item.getIndicatorWrap();
                IndicatorCell cell = this;

                Layer selected = cell.findSelectedIndicatorUnit();
                if (selected == null) return;
                if (!(BasePage.getDradara().getTabPaneManager().getTabPaneSeed().selectedPageSeedProperty().get() instanceof SourceEditorPage)) return;
                SourceEditorPage done = (SourceEditorPage)BasePage.getDradara().getTabPaneManager().getTabPaneSeed().selectedPageSeedProperty().get();
                ClipState player = done.getMixelManager().getPlayer();
                if (player == null) return;

                IndicatorNode indicatorUnit = new IndicatorNode(player, wrap);

                var iInd = wrap.getIndicator();
                // Figures are attached only for SDK indicators. Each figure wrap registered for
                // the indicator is instantiated when its prototype's class name is in the model's
                // figure set, and null results are skipped.
                if (iInd instanceof Indicator) {
                    Indicator sdkIndicator = (Indicator) iInd;
                    PluginRegistry plugins = BasePage.getDradara().getPlagins();
                    Set<String> ownedFigures = indicatorsModel.getFigures(wrap);
                    for (FigureWrap figWrap : plugins.getFigureWraps(sdkIndicator)) {
                        if (ownedFigures.contains(figWrap.getFigurePrototype().getClass().getName())) {
                            Figure newFig = figWrap.newFigure();
                            if (newFig != null) 
                                indicatorUnit.attachFigure(newFig);
                        }
                    }
                }

                // applyAutoLayout runs after the node is attached to its parent, and the manager
                // refresh then redraws the mixel.
                selected.getChilds().add(indicatorUnit);
                indicatorUnit.applyAutoLayout();

                done.getMixelManager().refresh();

            });

            showInfoItem = new MenuItem();
            showInfoItem.setOnAction(e -> {
                IndicatorItem item = getItem();
                if (item == null) return;
                DisplayMode newMode = (item.getMode() == DisplayMode.INFO) ?
                DisplayMode.NONE :
                DisplayMode.INFO;
                indicatorsModel.setMode(item.getIndicatorWrap().getUID(), newMode);
                reset();
            });


            contextMenu = new ContextMenu(addToMixelItem, addToSelectedItem, new SeparatorMenuItem(), showInfoItem);

            // Menu state is worked out on every open, because availability, mode and the editor
            // selection can differ from one open to the next.
            setOnContextMenuRequested(e -> {
                IndicatorItem item = getItem();
                if (item == null) return;
                IndicatorItem finalItem = item;
                IndicatorCell cell = this;
                addToMixelItem.setDisable(!finalItem.isAvailable());

                boolean hasSelectedNode = cell.findSelectedIndicatorUnit() != null;
                // Adding to the selection needs the selected node's indicator to be of exactly the
                // same class as this row's indicator; a subclass does not count.
                boolean sameTree = hasSelectedNode && cell.findSelectedIndicatorUnit().getIndicator() != null && cell.findSelectedIndicatorUnit().getIndicator().getClass() == finalItem.getIndicatorWrap().getIndicator().getClass();


                cell.addToSelectedItem.setDisable(!finalItem.isAvailable() || !sameTree);

                if (cell.showInfoItem.textProperty().isBound()) 
                    cell.showInfoItem.textProperty().unbind();


                // The item's label switches to the hide text while the row shows info, and to the
                // show text otherwise.
                cell.showInfoItem.textProperty().bind(finalItem.getMode() == DisplayMode.INFO ?
                    cell.outerPanel().hideInfoTextBinding :
                    cell.outerPanel().showInfoTextBinding);
                contextMenu.show(this, e.getScreenX(), e.getScreenY());
                e.consume();
            });

            // A double click with the primary button adds the indicator with its chosen figures;
            // single clicks and other buttons pass through.
            topRow.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                    IndicatorItem item = getItem();
                    if (item == null) return;
                    BasePage.getDradara().addIndicator(
                        item.getIndicatorWrap(),
                        indicatorsModel.getFigures(item.getIndicatorWrap())
                        );
                    e.consume();
                }
            });

            // Drags start only for available rows and carry the UID in INDICATOR_UID_FORMAT. The
            // row snapshot, centred on the pointer, serves as the drag image.
            topRow.setOnDragDetected(e -> {
                IndicatorItem item = getItem();
                if (item == null) return;
                
                if (!item.isAvailable()) return;

                Dragboard db = topRow.startDragAndDrop(TransferMode.COPY);
                ClipboardContent content = new ClipboardContent();
                content.put(INDICATOR_UID_FORMAT, item.getIndicatorWrap().getUID());
                db.setContent(content);

                SnapshotParameters sp = new SnapshotParameters();
                sp.setFill(Color.TRANSPARENT);
                WritableImage snap = cellBox.snapshot(sp, null);
                db.setDragView(snap, snap.getWidth() / 2, snap.getHeight() / 2);

                e.consume();
            });

            titleLabel.setOnMousePressed(e -> {
                IndicatorItem item = getItem();
                // Rows without figures ignore the press, since their arrow is blank and there is
                // nothing to expand.
                if (item == null || item.getFigures().isEmpty()) return;
                DisplayMode newMode = (item.getMode() == DisplayMode.FIGURES) ?
                DisplayMode.NONE :
                DisplayMode.FIGURES;
                animateSnapshot(titleLabel, Color.web("#6EA8FF"));
                indicatorsModel.setMode(item.getIndicatorWrap().getUID(), newMode);
                reset();
                e.consume();
            });
        }
        
        private void updateMenuState(IndicatorItem item) {
            addToMixelItem.setDisable(!item.isAvailable());

            boolean hasSelectedNode = findSelectedIndicatorUnit() != null;
            boolean sameTree = hasSelectedNode && findSelectedIndicatorUnit().getIndicator() != null && findSelectedIndicatorUnit().getIndicator().getClass() == item.getIndicatorWrap().getIndicator().getClass();
            addToSelectedItem.setDisable(!item.isAvailable() || !sameTree);

            if(showInfoItem.textProperty().isBound())
                showInfoItem.textProperty().unbind();

            showInfoItem.textProperty().bind(item.getMode() == DisplayMode.INFO ? hideInfoTextBinding : showInfoTextBinding);
        }

        /**
         * Returns the editor selection as an IndicatorNode. It returns null when the selected page
         * is not a SourceEditorPage, nothing is selected, or the selected unit is of another kind.
         */
        private static IndicatorNode findSelectedIndicatorUnit() {
            IdentifiedPage done = (IdentifiedPage)BasePage.getDradara().getTabPaneManager().getTabPaneSeed().selectedPageSeedProperty().get();

            if(!(done instanceof SourceEditorPage))
                return null;

            UnitItem selectedItem = ((SourceEditorPage)done).getMixelManager().selectedItemProperty().get();
            if (selectedItem == null) return null;
            VisibleUnit selected = selectedItem.getUnit();
            if (selected instanceof IndicatorNode) return (IndicatorNode) selected;
            return null;
        }   

        private void addIndicatorToMixel(IndicatorWrap wrap) {
            Layer selected = findSelectedIndicatorUnit();
            if (selected == null) return;

            IdentifiedPage done = (IdentifiedPage)BasePage.getDradara().getTabPaneManager().getTabPaneSeed().selectedPageSeedProperty().get();

            if(!(done instanceof SourceEditorPage))
                return;

            SourceEditorPage ded = (SourceEditorPage) done;
            ClipState player = ded.getMixelManager().getPlayer();

            if (player == null) return;
            IndicatorNode indicatorUnit = new IndicatorNode(player, wrap);
            var iInd = wrap.getIndicator();
            if (iInd instanceof Indicator) {
                Indicator sdkIndicator = (Indicator) iInd;
                PluginRegistry plugins = BasePage.getDradara().getPlagins();
                Set<String> ownedFigures = indicatorsModel.getFigures(wrap);
                for (FigureWrap figWrap : plugins.getFigureWraps(sdkIndicator)) {
                    if (ownedFigures.contains(figWrap.getFigurePrototype().getClass().getName())) {
                        Figure newFig = figWrap.newFigure();
                        if (newFig != null) {
                            indicatorUnit.attachFigure(newFig);
                        }
                    }
                }
            }

            selected.getChilds().add(indicatorUnit);

            indicatorUnit.applyAutoLayout();
            ded.getMixelManager().refresh();
        }
        
        
        private void updateCell(IndicatorItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                if (getGraphic() != null) setGraphic(null);
                setText(null);
                setOpacity(1);
                expandedUid  = null;
                expandedMode = null;
                return;
            }

            if (getGraphic() != cellBox) setGraphic(cellBox);

            IndicatorWrap wrap = item.getIndicatorWrap();
            String uid = wrap.getUID();
            DisplayMode mode = item.getMode();
            boolean needRebuild = !uid.equals(expandedUid) ||
            mode != expandedMode;

            if (uid.equals(expandedUid) && !needRebuild) {
                setText(null);
                return;
            }

            nameLabel.setText(wrap.getIndicator().getTitle());

            titleLabel.setText(
                item.getFigures().isEmpty() ? "" :
                item.getMode() == DisplayMode.FIGURES ? "▾" :
                "▸"
                );

            tagsPane.getChildren().clear();
            for (final String t : TagsUtil.parse(wrap.getIndicator().getTags())) {
                Label chip = new Label(t);
                chip.getStyleClass().add("tag-chip");
                chip.setOnMousePressed(ev -> {
                    searchField.setText(t);
                    reset();
                    ev.consume();
                });
                tagsPane.getChildren().add(chip);
            }

            boolean isFav = IndicatorsPanel.this.indicatorsModel.isFavorite(wrap.getUID());
            favoriteButton.setText(isFav ? "★" : "☆");
            favoriteButton.setStyle(isFav ?
                "-fx-cursor: hand; -fx-text-fill: #F5C242;" :
                "-fx-cursor: hand; -fx-text-fill: -color-text-tertiary;");

            infoButton.setStyle(
                item.getMode() == DisplayMode.INFO ?
                "-fx-text-fill: -color-accent; -fx-cursor: hand; " +
                "-fx-border-color: -color-accent; -fx-border-radius: 8px; " +
                "-fx-padding: 0 4; -fx-font-size: 8px; -fx-font-weight: bold;" :
                "-fx-text-fill: -color-text-tertiary; -fx-cursor: hand; " +
                "-fx-border-color: -color-text-tertiary; -fx-border-radius: 8px; " +
                "-fx-padding: 0 4; -fx-font-size: 8px; -fx-font-weight: bold;"
                );

            setOpacity(item.isAvailable() ? 1.0 : 0.45);

            if (needRebuild) {
                if (cellBox.getChildren().size() > 1)
                    cellBox.getChildren().remove(1, cellBox.getChildren().size());

                final VBox expandBox;
                if (mode == DisplayMode.FIGURES && !item.getFigures().isEmpty()) {
                    expandBox = buildFiguresBox(item);
                } else if (mode == DisplayMode.INFO) {
                    expandBox = buildInfoBox(item);
                } else {
                    expandBox = null;
                }

                if (expandBox != null) {
                    cellBox.getChildren().add(expandBox);
                    if(uid.equals(expandedUid))
                        fadeIn(expandBox);
                }

                expandedUid  = uid;
                expandedMode = mode;
            }

            setText(null); 
        }
        
        
        private IndicatorsPanel outerPanel() {
            return IndicatorsPanel.this;
        }

        private final FlowPane tagsPane = new FlowPane(4, 4);
        private final Label nameLabel = new Label();

        private void flashFavorite() {
            animateSnapshot(favoriteButton, Color.web("#F5C242"));
        }

        /**
         * Pulses a copy of the given node above the list: its snapshot is placed at the node's
         * spot in the overlay with a coloured glow, and the real node is left untouched.
         */
        private void animateSnapshot(Node source, Color color) {
            Bounds sceneB = source.localToScene(source.getBoundsInLocal());
            Point2D localPt = overlayPane.sceneToLocal(sceneB.getMinX(), sceneB.getMinY());

            SnapshotParameters sp = new SnapshotParameters();
            sp.setFill(Color.TRANSPARENT);
            WritableImage snap = source.snapshot(sp, null);
            ImageView iv = new ImageView(snap);
            iv.setLayoutX(localPt.getX());
            iv.setLayoutY(localPt.getY());
            iv.setMouseTransparent(true);

            DropShadow glow = new DropShadow();
            glow.setColor(color);
            glow.setRadius(0); glow.setSpread(0.2);
            iv.setEffect(glow);

            overlayPane.getChildren().add(iv);
            overlayPane.toFront();

            // Timing: the copy grows to double size over 180 ms, shrinks back over 280 ms, then
            // fades for 220 ms, about 680 ms in all. The glow peaks at radius 18 at 180 ms and is
            // gone by 460 ms.
            ScaleTransition scaleUp = new ScaleTransition(Duration.millis(180), iv);
            scaleUp.setFromX(1); scaleUp.setFromY(1); scaleUp.setToX(2); scaleUp.setToY(2);
            scaleUp.setInterpolator(Interpolator.EASE_OUT);

            ScaleTransition scaleDown = new ScaleTransition(Duration.millis(280), iv);
            scaleDown.setFromX(2); scaleDown.setFromY(2); scaleDown.setToX(1); scaleDown.setToY(1);
            scaleDown.setInterpolator(Interpolator.EASE_IN);

            FadeTransition fade = new FadeTransition(Duration.millis(220), iv);
            fade.setFromValue(1); fade.setToValue(0);
            fade.setInterpolator(Interpolator.EASE_IN);

            Timeline glowTimeline = new Timeline(
                new KeyFrame(Duration.ZERO,   new KeyValue(glow.radiusProperty(), 0)),
                new KeyFrame(Duration.millis(180), new KeyValue(glow.radiusProperty(), 18, Interpolator.EASE_OUT)),
                new KeyFrame(Duration.millis(460), new KeyValue(glow.radiusProperty(), 0, Interpolator.EASE_IN))
                );

            SequentialTransition seq = new SequentialTransition(scaleUp, scaleDown);
            seq.setOnFinished(ev -> fade.play());
            // Removing the image when the fade ends keeps the overlay from piling up finished
            // ghosts.
            fade.setOnFinished(ev -> overlayPane.getChildren().remove(iv));

            iv.setOpacity(1);
            glowTimeline.play();
            seq.play();
        }

        private void animateFade(boolean fadingIn) {
            Bounds sceneB = cellBox.localToScene(cellBox.getBoundsInLocal());
            Point2D localPt = overlayPane.sceneToLocal(sceneB.getMinX(), sceneB.getMinY());

            SnapshotParameters sp = new SnapshotParameters();
            sp.setFill(Color.TRANSPARENT);
            WritableImage snap = cellBox.snapshot(sp, null);

            ImageView iv = new ImageView(snap);
            iv.setLayoutX(localPt.getX());
            iv.setLayoutY(localPt.getY());
            iv.setMouseTransparent(true);

            overlayPane.getChildren().add(iv);
            overlayPane.toFront();

            double direction = fadingIn ? 1 : -1;

            ParallelTransition pt = new ParallelTransition();

            FadeTransition fade = new FadeTransition(Duration.millis(380), iv);
            fade.setFromValue(1); fade.setToValue(0);
            fade.setInterpolator(Interpolator.EASE_IN);

            TranslateTransition slide = new TranslateTransition(Duration.millis(380), iv);
            slide.setFromY(0);
            slide.setToY(40 * direction);
            slide.setInterpolator(Interpolator.EASE_IN);

            pt.getChildren().addAll(fade, slide);
            pt.setOnFinished(ev -> overlayPane.getChildren().remove(iv));
            pt.play();

        }

        /**
         * Starts the box fully transparent and fades it in over 260 ms.
         */
        private static void fadeIn(VBox box) {
            box.setOpacity(0);
            FadeTransition ft = new FadeTransition(Duration.millis(260), box);
            ft.setFromValue(0);
            ft.setToValue(1);
            ft.setInterpolator(Interpolator.EASE_OUT);
            ft.play();
        }

        @Override
        public final void updateIndex(int index) {
            super.updateIndex(index);
            // A negative index means the cell holds no row; clearing the cache makes its next item
            // draw in full.
            if (index < 0) {
                expandedUid  = null;
                expandedMode = null;
            }
        }

        /**
         * Builds one checkbox row per figure of the item. Each toggle updates the model and
         * resets, and the rebuilt rows then carry the new selection.
         */
        private VBox buildFiguresBox(IndicatorItem item) {
            VBox box = new VBox(4);
            box.getStyleClass().add("indicator-expand");
            box.setPadding(new Insets(6, 8, 8, 28));

            for (FigureWrap fig : item.getFigures()) {
                String fullName = fig.getFigurePrototype().getClass().getName();

                CheckBox cb = new CheckBox();
                // Figures are matched by fully qualified class name, the same key that
                // toggleFigure receives.
                cb.setSelected(item.getSelectedFigures().contains(fullName));
                cb.setOnAction(e -> {
                    indicatorsModel.toggleFigure(item.getIndicatorWrap(), fullName);
                    reset();
                    e.consume();
                });

                Label figLabel = new Label(fig.getFigurePrototype().getTitle());
                figLabel.setStyle("-fx-text-fill: -color-text-primary;");
                HBox.setHgrow(figLabel, Priority.ALWAYS);
                figLabel.setMaxWidth(Double.MAX_VALUE);

                HBox figRow = new HBox(8, cb, figLabel);
                figRow.setAlignment(Pos.CENTER_LEFT);
                figRow.setPadding(new Insets(2, 4, 2, 4));
                box.getChildren().add(figRow);
            }

            return box;
        }

        /**
         * Builds the info block: the description when present, the plugin line and the UID, each
         * under its heading.
         */
        private VBox buildInfoBox(IndicatorItem item) {
            IndicatorWrap wrap = item.getIndicatorWrap();
            VBox box = new VBox(4);
            box.getStyleClass().add("indicator-expand");
            box.setPadding(new Insets(6, 12, 10, 12));

            String desc = wrap.getIndicator().getDescription();
            // The description and its heading are left out when the text is null or empty.
            if (desc != null && !desc.isEmpty()) {
                box.getChildren().add(createInfoLabel(outerPanel().infoDescription));
                Label descLabel = new Label(desc);
                descLabel.setWrapText(true);
                descLabel.setStyle("-fx-text-fill: -color-text-secondary;");
                box.getChildren().add(descLabel);
            }

            String plagin = wrap.getPlaginWrap().getPlagin().getUID();
            String version = wrap.getPlaginWrap().getPlagin().getVersion();
            // Example: plugin UID p with version 2 gives "p · 2"; a null or empty version shows
            // just "p".
            String pluginLine = (version != null && !version.isEmpty())
            ? plagin + " · " + version
            : plagin;

            box.getChildren().add(createInfoLabel(outerPanel().infoPlagin));
            Label pluginLabel = new Label(pluginLine);
            pluginLabel.setStyle("-fx-text-fill: -color-text-secondary;");
            box.getChildren().add(pluginLabel);

            box.getChildren().add(createInfoLabel(outerPanel().infoUid));
            Label uidLabel = new Label(wrap.getUID());
            uidLabel.setStyle(
                "-fx-text-fill: -color-text-secondary; " +
                "-fx-font-family: 'Consolas', 'Courier New', monospace; " +
                "-fx-font-size: 10px;"
                );
            box.getChildren().add(uidLabel);

            return box;
        }

        /**
         * Small tertiary-coloured heading with top padding, which separates it from the section
         * above.
         */
        private static Label createInfoLabel(String text) {
            Label label = new Label(text);
            label.setStyle("-fx-text-fill: -color-text-tertiary; -fx-font-size: 9px; -fx-padding: 6px 0 0 0;");
            return label;
        }

        /**
         * Draws a row from its item. The costly expanded box is built only when the UID or mode
         * differs from the cache, so list updates that keep both leave it in place.
         */
        @Override
        protected final void updateItem(IndicatorItem item, boolean empty) {
            super.updateItem(item, empty);
            // An empty cell drops its graphic, restores full opacity and clears the cache, so
            // whatever item comes next draws in full.
            if (empty || item == null) {
                if (getGraphic() != null) setGraphic(null);
                setText(null);
                setOpacity(1);
                expandedUid  = null;
                expandedMode = null;
                return;
            }

            // The graphic is set only when it differs, which avoids re-parenting the same node on
            // every update.
            if (getGraphic() != cellBox) setGraphic(cellBox);

            IndicatorWrap wrap = item.getIndicatorWrap();
            String uid = wrap.getUID();
            DisplayMode mode = item.getMode();
            // The expanded part is rebuilt only when the item or its display mode changed
            boolean needRebuild = !uid.equals(expandedUid) ||
            mode != expandedMode;

            // When nothing about the expansion changed, everything below is skipped too. The star,
            // tags and opacity are therefore refreshed only when the cell is recreated, gets
            // another item, or changes mode.
            if (uid.equals(expandedUid) && !needRebuild) {
                setText(null);
                return;
            }

            nameLabel.setText(wrap.getIndicator().getTitle());

            // The arrow is blank with no figures, points down in FIGURES mode and points right
            // otherwise.
            titleLabel.setText(
                item.getFigures().isEmpty() ? "" :
                item.getMode() == DisplayMode.FIGURES ? "▾" :
                "▸"
                );

            tagsPane.getChildren().clear();
            // Chips are rebuilt on each full redraw. Pressing one puts its tag in the search
            // field, whose listener stores it as the search text and resets the list.
            for (final String t : TagsUtil.parse(wrap.getIndicator().getTags())) {
                Label chip = new Label(t);
                chip.getStyleClass().add("tag-chip");
                chip.setOnMousePressed(ev -> {
                    searchField.setText(t);
                    reset();
                    ev.consume();
                });
                tagsPane.getChildren().add(chip);
            }

            boolean isFav = indicatorsModel.isFavorite(wrap.getUID());
            favoriteButton.setText(isFav ? "★" : "☆");
            favoriteButton.setStyle(isFav ?
                "-fx-cursor: hand; -fx-text-fill: #F5C242;" :
                "-fx-cursor: hand; -fx-text-fill: -color-text-tertiary;");

            infoButton.setStyle(
                item.getMode() == DisplayMode.INFO ?
                "-fx-text-fill: -color-accent; -fx-cursor: hand; " +
                "-fx-border-color: -color-accent; -fx-border-radius: 8px; " +
                "-fx-padding: 0 4; -fx-font-size: 8px; -fx-font-weight: bold;" :
                "-fx-text-fill: -color-text-tertiary; -fx-cursor: hand; " +
                "-fx-border-color: -color-text-tertiary; -fx-border-radius: 8px; " +
                "-fx-padding: 0 4; -fx-font-size: 8px; -fx-font-weight: bold;"
                );

            // Unavailable indicators are shown at 45% opacity but still listed.
            setOpacity(item.isAvailable() ? 1.0 : 0.45);

            if (needRebuild) {
                // Removes any old expanded box, keeping topRow at index 0.
                if (cellBox.getChildren().size() > 1)
                    cellBox.getChildren().remove(1, cellBox.getChildren().size());

                final VBox expandBox;
                // FIGURES mode with an empty figure list expands nothing, the same as NONE.
                if (mode == DisplayMode.FIGURES && !item.getFigures().isEmpty()) {
                    expandBox = buildFiguresBox(item);
                } else if (mode == DisplayMode.INFO) {
                    expandBox = buildInfoBox(item);
                } else {
                    expandBox = null;
                }

                if (expandBox != null) {
                    cellBox.getChildren().add(expandBox);
                    // The fade plays only when this cell already showed the same UID, meaning only
                    // its mode changed. A cell recycled for another item shows the box at once.
                    if(uid.equals(expandedUid))
                        fadeIn(expandBox);
                }

                expandedUid  = uid;
                expandedMode = mode;
            }

            setText(null);
        }
    }
}
