/*
 * Virtual flow for the project tree that remembers the cell count between layout passes. When the
 * count is unchanged, or no cell is visible, it lays out normally. When the count has changed, it
 * skips the normal layout. Instead it asks the owning tree view to scroll to the first visible
 * cell's position in the flow's cell list. The new count is recorded in both cases.
 */
package com.dradara.desktop.projectbrowser;

import com.dradara.sensor.SourceNode;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.VirtualFlow;

public final class ProjectVirtualFlow 
extends VirtualFlow<TreeCell<SourceNode>> {
    
    /**************************************************************************
     *                                                                        *
     * Override methods                                                       *
     *                                                                        *
     *************************************************************************/
    
    private void scrollToCell(TreeCell<SourceNode> cell){
        super.scrollTo(cell);
    }
    @Override
    public final double scrollPixels(final double in){
        return super.scrollPixels(in);
    }
    
    private int lastCellCount = 0;
    /**
     * Searches the current cells by identity and returns -1 for null or for a cell the flow does
     * not hold.
     */
    private int indexOfCell(TreeCell<SourceNode> cell) {
        if (cell != null) {
            for (int i = 0, max = getCellCount(); i < max; i++) {
                if (getCell(i) == cell) return i;
            }
        }
        return -1;
    }
    
    @Override protected final void layoutChildren() {
        int cellCount          = getCellCount();

        TreeCell<SourceNode> firstCell = getFirstVisibleCell();
        boolean countUnchanged  = (lastCellCount == cellCount);
        // lastCellCount starts at 0, so the first pass over a non-empty flow takes the scroll
        // branch; for example, going from 0 to 12 cells scrolls instead of laying out.
        if (countUnchanged || firstCell == null) {
            super.layoutChildren();
        } else if (firstCell != null) {
            // The cell count changed: keep the first visible cell in view instead of laying out.
            int firstCellIndex = indexOfCell(firstCell);
            if (firstCellIndex > -1) {
                int scrollToIndex   = firstCellIndex;
                int oldCount        = lastCellCount;
                TreeView<SourceNode>   treeView = firstCell.getTreeView();
                treeView.scrollTo(scrollToIndex);
            }
        }
        // Stored after every pass so the next pass compares against this count.
        lastCellCount = cellCount;
    }
    
}
