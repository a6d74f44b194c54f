package com.dradara.desktop.files2;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that place nodes into JavaFX GridPanes and set their grow, fill, size and tooltip
 * constraints.
 */
public class GridLayouts {
    protected static final Logger log = LoggerFactory.getLogger(GridLayouts.class);

    /**
     * Arrange components in a grid.
     *
     * @param root          the container
     * @param columnOffset  the offset for the column
     * @param rowOffset     the offset for the row
     * @param tooltipText   the tooltip text
     * @param rowComponents the components for a row
     */
    private static void addRowWithTooltip(GridPane root, int rowOffset, int columnOffset,
                                          String tooltipText, Node... rowComponents) {
        // Tracks the last placed node so that a node repeated in consecutive slots widens its span
        // instead of being added twice.
        Node previousNode = null;
        // One Tooltip instance is shared by every node in the row.
        Tooltip tooltip = tooltipText == null ? null : new Tooltip(tooltipText);
        for (Node node : rowComponents) {
            // A null entry leaves its column empty but still advances the column index.
            if (node == null) {
                columnOffset++;
            } else {
                // Only an immediate repeat extends the span; the same node reappearing after a
                // different node reaches root.add again.
                if (previousNode == node) {
                    Integer columnSpan = GridPane.getColumnSpan(node);
                    if (columnSpan == null) {
                        // A node with no span set counts as spanning one column, so its first
                        // repeat makes it span two.
                        GridPane.setColumnSpan(node, 2);
                    } else {
                        GridPane.setColumnSpan(node, columnSpan + 1);
                    }
                } else {
                    root.add(node, columnOffset, rowOffset);
                    // The span is reset to one so a span left over from an earlier layout cannot
                    // carry into this row; the tooltip is installed once, when the node is first
                    // placed.
                    GridPane.setColumnSpan(node, 1);
                    if (tooltip != null) {
                        installTooltip(tooltip, node, false);
                    }
                }
                previousNode = node;
                columnOffset++;
            }
        }
    }

    /**
     * Installs the given tooltip to a node that may be a Region with children, in which case it will install
     * it to the children as well.
     *
     * @param tooltip   the tooltip to be installed
     * @param node      a node that may be a Region with children
     * @param overwrite should the existing tooltip be overwritten?
     */
    private static void installTooltip(Tooltip tooltip, Node node, boolean overwrite) {
        // A Control keeps a tooltip it already has unless overwrite is set.
        if (node instanceof Control) {
            if (overwrite || ((Control) node).getTooltip() == null) {
                ((Control) node).setTooltip(tooltip);
            }
        } else {
            // Any other node gets the tooltip unconditionally, and for a Region the call recurses
            // into its children, where Controls again keep existing tooltips.
            Tooltip.install(node, tooltip);
            if (node instanceof Region) {
                // install to the children as well
                for (Node childNode : ((Region) node).getChildrenUnmodifiable()) {
                    installTooltip(tooltip, childNode, overwrite);
                }
            }
        }
    }

    /**
     * Grows the component horizontally.
     *
     * @param priority      the priority
     * @param growingNodes the components to grow
     */
    private static void setHorizontalPriority(Priority priority, Node... growingNodes) {
        for (Node growingNode : growingNodes) {
            GridPane.setHgrow(growingNode, priority);
        }
    }

    /**
     * Grows the component vertically.
     *
     * @param priority      the priority
     * @param growingNodes the components to grow
     */
    private static void setVerticalPriority(Priority priority, Node... growingNodes) {
        for (Node node : growingNodes) {
            GridPane.setVgrow(node, priority);
        }
    }

    /**
     * Sets an unlimited max-width.
     *
     * @param regions the regions
     */
    public static void setUnlimitedMaxWidth(Region... regions) {
        for (Region region : regions) {
            region.setMaxWidth(Double.MAX_VALUE);
        }
    }

    /**
     * Sets an unlimited max-height.
     *
     * @param regions the regions
     */
    private static void setUnlimitedMaxHeight(Region... regions) {
        for (Region region : regions) {
            region.setMaxHeight(Double.MAX_VALUE);
        }
    }

    /**
     * Sets a minimal width.
     *
     * @param minWidth the min width
     * @param regions  the regions
     */
    private static void setMinWidths(double minWidth, Region... regions) {
        for (Region region : regions) {
            region.setMinWidth(minWidth);
        }
    }

    /**
     * Sets a minimal height.
     *
     * @param minHeight the min height
     * @param regions   the regions
     */
    private static void setMinHeights(double minHeight, Region... regions) {
        for (Region region : regions) {
            region.setMinHeight(minHeight);
        }
    }

    /**
     * Fills in default width.
     *
     * @param fillWidth      the boolean for the fill-width
     * @param regionsToFill the children to fill
     */
    private static void setFillWidths(Boolean fillWidth, Node... regionsToFill) {
        for (Node node : regionsToFill) {
            GridPane.setFillWidth(node, fillWidth);
        }
    }

    /**
     * Instructs the given nodes to take up any available horizontal space and fill the space up to near-infinity.
     *
     * @param nodes the nodes - all nodes must be children of a GridPane container
     */
    public static void setToExpandGridPaneWidth(Node... nodes) {
        // Fill, Hgrow ALWAYS and an unbounded max width are all needed: without the max width a
        // Region stops growing at its preferred width even when its cell widens.
        setFillWidths(true, nodes);
        setHorizontalPriority(Priority.ALWAYS, nodes);
        // Only Regions have a max width, so other nodes get just the fill and grow constraints.
        setUnlimitedMaxWidth(Arrays.stream(nodes)
                .filter(n -> n instanceof Region)
                .map(n -> (Region) n)
                .toArray(Region[]::new));
    }

    /**
     * Instructs the given nodes to take up any available vertical space and fill the space up to near-infinity.
     *
     * @param nodes the nodes - all nodes must be children of a GridPane container
     */
    public static void setToExpandGridPaneHeight(Node... nodes) {
        // The same three settings as for width, applied vertically.
        setFillHeights(true, nodes);
        setVerticalPriority(Priority.ALWAYS, nodes);
        setUnlimitedMaxHeight((Arrays.stream(nodes)
                .filter(n -> n instanceof Region)
                .map(n -> (Region) n)
                .toArray(Region[]::new)));
    }

    /**
     * Fills in default height.
     *
     * @param fillHeight      the boolean for the fill-height
     * @param regionsToFill the children to fill
     */
    private static void setFillHeights(Boolean fillHeight, Node... regionsToFill) {
        for (Node node : regionsToFill) {
            GridPane.setFillHeight(node, fillHeight);
        }
    }

    /**
     * Stacks a list of components vertically and flexibly sized in the container.
     *
     * @param nodes the nodes
     * @return the grid-pane
     */
    private static GridPane stackVertically(Node... nodes) {
        GridPane grid = new GridPane();
        int count = nodes.length;
        for (int index = 0; index < count; ++index) {
            RowConstraints rowConstraints = new RowConstraints();
            // Each row takes an equal share of the height, for example 4 nodes give 25% each; an
            // empty array adds no rows and leaves one full-width column.
            rowConstraints.setPercentHeight(100d / count);
            grid.getRowConstraints().add(rowConstraints);
            grid.add(nodes[index], 0, index);
        }
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setPercentWidth(100);
        grid.getColumnConstraints().add(columnConstraints);
        return grid;
    }

    /**
     * Stacks a list of components vertically and flexibly sized in the container,
     * binding the preferred width of controls to the width of the grid.
     *
     * @param nodes the nodes
     * @return the grid-pane
     */
    private static GridPane stackVerticallyBound(Node... nodes) {
        GridPane grid = new GridPane();
        int count = nodes.length;
        for (int index = 0; index < count; ++index) {
            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setPercentHeight(100d / count);
            grid.getRowConstraints().add(rowConstraints);
            Node node = nodes[index];
            grid.add(node, 0, index);
            // Controls have their preferred width tied to the grid width so they follow the grid
            // as it resizes.
            if (node instanceof Control) {
                ((Control) node).prefWidthProperty().bind(grid.widthProperty());
            }
        }
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setPercentWidth(100);
        grid.getColumnConstraints().add(columnConstraints);
        return grid;
    }

    /**
     * Arranges a list of components horizontally and flexibly sized in the container.
     *
     * @param nodes the nodes
     * @return the grid-pane
     */
    private static GridPane arrangeHorizontally(Node... nodes) {
        GridPane grid = new GridPane();
        // Tracks the widest preferred width among the Controls, read before the binding below
        // replaces it.
        double maxWidth = 0d;
        int count = nodes.length;
        for (int index = 0; index < count; ++index) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            // Each column takes an equal share, for example 3 nodes give 33.33% each.
            columnConstraints.setPercentWidth(100d / count);
            grid.getColumnConstraints().add(columnConstraints);
            Node node = nodes[index];
            grid.add(node, index, 0);
            if (node instanceof Control) {
                maxWidth = Math.max(maxWidth, ((Control) node).getPrefWidth());
                ((Control) node).prefWidthProperty().bind(grid.widthProperty().divide(count));
            }
        }
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setPercentHeight(100);
        grid.getRowConstraints().add(rowConstraints);
        // The minimum and preferred width are the widest Control times the column count, so no
        // column gets narrower than that Control asked for; for example widths 80 and 120 over 2
        // columns give 240.
        grid.setMinWidth(maxWidth * count);
        grid.setPrefWidth(maxWidth * count);
        return grid;
    }

    /**
     * Arranges a list of components horizontally and equally sized in the container.
     *
     * @param nodes the nodes
     * @return the grid-pane
     */
    private static GridPane arrangeHorizontallyEqual(Node... nodes) {
        GridPane grid = new GridPane();
        int count = nodes.length;
        for (int index = 0; index < count; ++index) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setPercentWidth(100d / count);
            grid.getColumnConstraints().add(columnConstraints);
            grid.add(nodes[index], index, 0);
        }
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setPercentHeight(100);
        grid.getRowConstraints().add(rowConstraints);
        return grid;
    }

    /**
     * Creates a grid-pane with equally sized columns and a single row,
     * where the available height is to be distributed among the row.
     * The container is to be populated after its creation.
     *
     * @param columnCount the number of columns
     * @return the grid-pane
     */
    private static GridPane createEqualColumnGrid(int columnCount) {
        GridPane grid = new GridPane();
        for (int index = 0; index < columnCount; ++index) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            // columnCount 4 gives four 25% columns; 0 or less gives no columns and leaves only the
            // full-height row.
            columnConstraints.setPercentWidth(100d / columnCount);
            grid.getColumnConstraints().add(columnConstraints);
        }
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setPercentHeight(100);
        grid.getRowConstraints().add(rowConstraints);
        return grid;
    }

}
