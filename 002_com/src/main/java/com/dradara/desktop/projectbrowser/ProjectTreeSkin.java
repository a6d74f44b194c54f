/*
 * Tree view skin for the project browser that replaces the default virtual flow with
 * ProjectVirtualFlow, so the project tree gets its cell-count-aware layout. layoutChildren passes
 * its bounds on to the base skin unchanged.
 */
package com.dradara.desktop.projectbrowser;

import com.dradara.sensor.SourceNode;

import javafx.scene.control.TreeCell;
import javafx.scene.control.skin.TreeViewSkin;
import javafx.scene.control.skin.VirtualFlow;

public final class ProjectTreeSkin 
extends TreeViewSkin<SourceNode> {

    
    public ProjectTreeSkin(ProjectTreeView root) {
        super(root);
    }
    
    /**************************************************************************
     *                                                                        *
     * Overridden methods                                                     *
     *                                                                        *
     *************************************************************************/
    
    @Override 
    protected final void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(
            x, 
            y, 
            w, 
            h);
    }
    
    @Override 
    protected final VirtualFlow<TreeCell<SourceNode>> createVirtualFlow() {
        // The base skin calls this while it is still being constructed, so the flow must not
        // depend on fields of this subclass.
        return new ProjectVirtualFlow();
    }
    
}
