/*
 * Tree view of the current project's source folders, using TreeNode as the root item and
 * ProjectTreeCell cells. Selection changes are copied into sourceSelected as the selected item's
 * source node. setProject and refresh both end in rebuildTree. On a first build it creates the
 * root TreeNode and restores folder expansion from the folders_expanded setting; otherwise it
 * refreshes the existing root. refresh detects a new root folder or a change reported by its
 * SourceChanger. It saves that changer and defers the clear and rebuild to the FX thread. A custom
 * skin supplies the project's virtual flow.
 */
package com.dradara.desktop.projectbrowser;

import com.dradara.project.Project;
import com.dradara.sensor.RootFolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.project.model.Setting;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.controls.CellSize;
import com.dradara.desktop.devicelist.ProjectBrowser;
import com.dradara.desktop.settings4.AppSettings;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Skin;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProjectTreeView
extends TreeView<SourceNode> {

    private static final Logger  LOG                   = LoggerFactory.getLogger(ProjectBrowser.class);
    /**
     * Setting key holding the tree's folder expansion state as JSON; a newly created setting
     * starts as {"exp":true}.
     */
    private static final String  FOLDERS_EXPANDED_KEY   = "folders_expanded";
    /* Last seen root, to track root change. */
    private              RootFolderSource    lastRoot;

    /**
     * Changer returned by initDefaults for the last seen root, or null when there is no root;
     * refresh polls it for folder changes.
     */
    private SourceNode.SourceChanger rootChanger;

    /**
     * Shared by every instance and backed by the app setting projectThumbnailSize, which defaults
     * to small cells.
     */
    private static ObjectProperty<CellSize> thumbnailSize = AppSettings.objectProperty("projectThumbnailSize", CellSize.SMALL, CellSize.class);

    private Project     project;

    /**
     * Writable inside the package; outside callers get the read-only view through
     * sourceSelectedProperty.
     */
    final ObjectProperty<SourceNode> sourceSelected = new SimpleObjectProperty<>();

    /*************************************************
     *                                               *
     * Constructors                                  *
     *                                               *
     **************************************************/

    public ProjectTreeView(final MainWindow dradara){
        super();
        this.dradara = dradara;
        // A fixed cell size of zero or less turns fixed sizing off, so each cell uses its own
        // computed height.
        setFixedCellSize(0.0);

        getSelectionModel().selectedItemProperty().
                addListener(new ChangeListener<TreeItem<SourceNode>>() {
                    @Override
                    public void changed(ObservableValue<? extends TreeItem<SourceNode>> ob1,
                                        TreeItem<SourceNode> prev, TreeItem<SourceNode> curSel) {
                        // A cleared selection stores null, so listeners also see deselection.
                        sourceSelected.set(curSel != null ? curSel.getValue() : null);
                    }
                });
    }

    public final MainWindow getDradara() {
        return dradara;
    }
    private final MainWindow dradara;

    public final Project getProject() {
        // Reads the project from the main window on every call rather than from the project field
        // set by setProject.
        return getDradara().getProject();
    }

    /**************************************************************************
     *                                                                        *
     * Selection source                                                          *
     *                                                                        *
     *************************************************************************/

    /**
     * The property which is fired when a source is selected in the list.
     */
    public final ReadOnlyObjectProperty<SourceNode> 
    sourceSelectedProperty() { return sourceSelected; }

    public final SourceNode getSourceSelected() {
        return sourceSelected.get();
    }

    /**************************************************************************
     *                                                                        *
     * TreeView                                                               *
     *                                                                        *
     *************************************************************************/

    /**
     * Reset project 
     */
    private void resetProject(){
        this.project = null;
        setRoot(null);
    }

    private void clearRoot(){
       setRoot(null);
    }
    /**
     * Saves the current expansion state as JSON.
     */
    private void saveExpandedState(){
        // Writes the root's expansion JSON into the folders_expanded setting and persists it; does
        // nothing without a project or a root.
        final Project p = getProject();
        if(p == null) return;
        final TreeNode root = (TreeNode) getRoot();
        if( root == null) return;
        final JSONObject expandedJson = root.getExpandedSetting();
        final Setting s = p.getSettings().getOrCreateSetting(FOLDERS_EXPANDED_KEY, "{\"exp\":true}");
        s.setValue(expandedJson.toString());
        p.getSettingDb().saveSetting(s);
    }

    private void rebuildTree(){
        Project p = getProject();
        if ( p == null){
            clearRoot();
            return;
        }
        RootFolderSource rfs = p.getRoot();
        if ( rfs == null){
            LOG.error("Root source not found");
            clearRoot();
            return;
        }
        // A root of any other item type cannot be refreshed as a TreeNode, so it is dropped.
        if ( getRoot() != null && !(getRoot() instanceof TreeNode)){
            clearRoot();
        }
        TreeNode tn = null;
        // tn is assigned only inside this condition, so it stays null when there is no root, which
        // selects the first-build branch below.
        if ( getRoot() != null && !Objects.equals(((tn = (TreeNode) getRoot()).getValue()), rfs)  ){
            clearRoot();
        }
        //First time
        if ( tn == null){
            final Setting s = p.getSettings().getOrCreateSetting(FOLDERS_EXPANDED_KEY, "{\"exp\":true}");
            // The cell factory is set once for each new root, and every ProjectTreeCell captures
            // the current project.
            setCellFactory((inValue) -> {
                return new ProjectTreeCell(p);
            });
            tn = new TreeNode(this, rfs);
            // Children are refreshed before the saved expansion JSON is applied to the new root.
            setRoot(tn);
            tn.refresh();
            tn.setExpandedSetting(s.getValue());
        } else {
            // Root already exists. Just force refresh
            tn.refresh();
        }
        // Forces an immediate layout of the parent, so the view must already have a parent when a
        // tree is built.
        getParent().layout();
    }
    /**
     * Sets the project.
     *
     * @param in The project
     */
    public final void setProject(final Project in){
        // Identity check: passing the same project again neither clears nor rebuilds the tree.
        if ( this.project ==  in) {
            return;
        }
        this.project = in;
        // Clearing first makes rebuildTree take its first-build branch and create a fresh root.
        clearRoot();
        rebuildTree();
    }


    // The source folder in the current project was changed
    public final void refresh(){
        final RootFolderSource cur = this.getDradara().getRoot();
        // A root change starts need as true; with the same root, a changer reporting a change also
        // sets need and is saved.
        boolean need = (cur != lastRoot);
        final boolean resetRoot = need;
        if ( lastRoot != cur)
            lastRoot = cur;
        // A new root gets a fresh changer from initDefaults, and switching to no root drops the
        // changer.
        if ( resetRoot)
            rootChanger = (null == cur) ? null : cur.initDefaults();
        if ( (!need) && rootChanger != null && rootChanger.hasChanged()){
            need = true;
            rootChanger.save();
        }
        final boolean rebuild = need;
        // The tree work runs later on the FX thread; on a root change the tree is cleared first,
        // so rebuildTree builds a new root.
        Platform.runLater(() -> {
            if ( resetRoot)
                clearRoot();
            if ( rebuild )
                rebuildTree();
        });
    }

    // We override this method so that we can substitute our own
    // VirtualFlow in place of the default
    @Override
    protected final Skin<?> createDefaultSkin() {
        return new ProjectTreeSkin(this);
    }



}
