/*
 * Shows one project source in the project browser tree and keeps that tree in step with the
 * project's folders and sensors. Folder nodes build their children in refresh, recursively, from
 * the folder's child list and then sort them. Other sources get their sensor children lazily, the
 * first time the node is expanded, and only sensors with stored data are added. Each expand or
 * collapse rebuilds the whole tree's expanded state from the root as JSON and saves it as the
 * project setting "folders_expanded". setExpandedSetting reads that JSON back and reapplies it by
 * node id.
 */
package com.dradara.desktop.projectbrowser;

import com.dradara.project.Project;
import com.dradara.project.model.Setting;
import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.GaSensor;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.MeteoSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.WattSensor;
import com.dradara.sensor.WheelSensor;
import com.dradara.sensor.db.SensorAtomDb;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"rawtypes"})
public class TreeNode extends TreeItem<SourceNode> {
    private static final Logger LOG = LoggerFactory.getLogger(TreeNode.class);
    // Shared by every node in the tree; gives access to the project and to the root that the
    // expanded-state setting is built from.
    private final ProjectTreeView model;
    // Becomes true on the first expand, so sensor items are added at most once per node.
    private boolean childrenLoaded;
     
    public TreeNode(ProjectTreeView projectTree, SourceNode value) {
        super(value);
        this.model = projectTree;
        
        // Runs for every node on each expand and collapse, so any change rewrites the whole tree's
        // state and not just this node's.
        expandedProperty().addListener((v, o, n) -> {
            if (Boolean.TRUE.equals(n)) {
                loadChildren();
            }
            // store the expanded state of the whole tree in the project settings
            final Project project = model.getProject();
            // Assumes the view's root is itself a TreeNode; with no project, nothing is saved.
            final TreeNode root = project != null ? (TreeNode) model.getRoot() : null;
            if (root != null) {
                final JSONObject expandedSetting = root.getExpandedSetting();
                // The default JSON only matters when the setting does not exist yet, and the next
                // line overwrites it anyway.
                final Setting setting = project.getSettings().getOrCreateSetting("folders_expanded", "{\"exp\":true}");
                setting.setValue(expandedSetting.toString());
                project.getSettingDb().saveSetting(setting);
            }
        });
        
    }
    
    @Override
    public boolean isLeaf() {
        // Folders always show an expand arrow, even when empty. Other sources are leaves only when
        // they have no sensors. A source whose sensors all lack data still shows an arrow, because
        // loadChildren filters them out only later.
        final SourceNode value = getValue();
        if (value instanceof FolderSource) {
            return false;
        }
        return value.getSensorList().isEmpty();
    }
        
    private void loadChildren() {
        if (childrenLoaded) {
            return;
        }
        // Set before the type check, so folder and null nodes are also marked as loaded; folder
        // children come from refresh instead.
        childrenLoaded = true;
        final SourceNode value = getValue();
        if (value == null || value instanceof FolderSource) {
            return;
        }
        
        final ObservableList children = getChildren();
        for (Sensor sensor : value.getSensorList()) {
            if (hasSensorData(sensor)) {
                children.add(new SensorTreeItem(sensor));
            }
        }
    }
    
    // Chooses the data store by sensor type, and the first matching instanceof wins. A sensor of
    // any other type has no store and counts as having no data. Data is present when countAtoms
    // with argument 19 returns more than zero.
    private static boolean hasSensorData(Sensor sensor) {
        SensorAtomDb atom = null;
        if (sensor instanceof DistanceSensor) {
            DistanceSensor sensor2 = (DistanceSensor) sensor;
            atom = sensor2.getDistanceSensorDataDb();
        } else if (sensor instanceof GeoSensor) {
            GeoSensor sensor2 = (GeoSensor) sensor;
            atom = sensor2.getGeoSensorDataDb();
        } else if (sensor instanceof ElevationSensor) {
            ElevationSensor sensor2 = (ElevationSensor) sensor;
            atom = sensor2.getElevationSensorDataDb();
        } else if (sensor instanceof SlopeSensor) {
            SlopeSensor sensor2 = (SlopeSensor) sensor;
            atom = sensor2.getSlopeSensorDataDb();
        } else if (sensor instanceof WheelSensor) {
            WheelSensor sensor2 = (WheelSensor) sensor;
            atom = sensor2.getWheelSensorDataDb();
        } else if (sensor instanceof CadencSensor) {
            CadencSensor sensor2 = (CadencSensor) sensor;
            atom = sensor2.getCadencSensorDataDb();
        } else if (sensor instanceof MeteoSensor) {
            MeteoSensor sensor2 = (MeteoSensor) sensor;
            atom = sensor2.getMeteoSensorDataDb();
        } else if (sensor instanceof GaSensor) {
            GaSensor sensor2 = (GaSensor) sensor;
            atom = sensor2.getGaSensorDataDb();
        } else if (sensor instanceof WattSensor) {
            WattSensor sensor2 = (WattSensor) sensor;
            atom = sensor2.getWattSensorDataDb();
        }
        
        if (atom == null) {
            return false;
        }
        return atom.countAtoms(sensor, 19) > 0;
    }
    
    // Matches folder children to existing tree items the same way refresh does, but it neither
    // refreshes the new nodes nor sorts them.
    private void addChildNodes() {
        if (!(getValue() instanceof FolderSource)) {
            return;
        }
        final ObservableList<TreeItem<SourceNode>> children = getChildren();
        for (SourceNode node : ((FolderSource) getValue()).getChilds()) {

            boolean nodeExists = false;
            for (TreeItem<SourceNode> child : children) {
                // Matching is by object reference, so a different SourceNode instance with the
                // same id gets a new tree item.
                if (child.getValue() == node) {
                    nodeExists = true;
                    TreeNode treeNode = (TreeNode) child;
                    treeNode.refresh();
                }
            }
            if (!nodeExists) {
                TreeNode newNode = new TreeNode(this.model, node);
                children.add(newNode);
            }
        }
    }
    
    // Walks down the folder hierarchy. Existing child items are refreshed in place, missing ones
    // are created, and the list is then sorted. Non-folder sources stop here, and their sensor
    // items are left to loadChildren.
    public final void refresh() {
        final SourceNode source = getValue();
        if (source == null) {
            LOG.error("Source not found!", getValue());
            return;
        }
        setValue(source);
        
        if (!(source instanceof FolderSource)) {
            return;
        }
        final ObservableList<TreeItem<SourceNode>> children = getChildren();
        
        for (SourceNode node : ((FolderSource) getValue()).getChilds()) {

            boolean nodeExists = false;
            for (TreeItem<SourceNode> child : children) {
                if (child.getValue() == node) {
                    nodeExists = true;
                    TreeNode treeNode = (TreeNode) child;
                    treeNode.refresh();
                }
            }
            if (!nodeExists) {
                TreeNode newNode = new TreeNode(this.model, node);
                children.add(newNode);
                // Refreshing the new node at once fills its whole subtree, so one refresh on the
                // root builds the full folder hierarchy.
                newNode.refresh();
            }
        }
        // Sorting after the sync places newly added nodes among the existing ones by NODE_ORDER.
        children.sort(NODE_ORDER);
    }
    
    // Unlike refresh, this matches children by id rather than by reference; it returns null when
    // no child has that id.
    private TreeNode findChild(final long id) {
        for (TreeItem<SourceNode> child : getChildren()) {
            if (!(child instanceof TreeNode)) {
                continue;
            }
            final TreeNode node = (TreeNode) child;
            if (node.getValue().getId() == id) {
                return node;
            }
        }
        return null;
    }
    
    // setExpanded fires the expand listener, so applying a state also loads sensor children and
    // saves the setting again for each node it changes. Child entries that are collapsed, whose id
    // has no child item, or that are not folders are skipped.
    private void applyExpandedState(ExpandedState node) {
        setExpanded(node.expanded);
        for (ExpandedState child : node.children) {
            if (!child.expanded) {
                continue;
            }
            
            final TreeNode childNode = findChild(child.id);
            if (childNode != null && childNode.getValue() instanceof FolderSource) {
                childNode.applyExpandedState(child);
            }
            
        }
    }
    
    // Call this on the root after refresh, so the child items that findChild looks up already
    // exist.
    public void setExpandedSetting(String setting) {
        ExpandedState expandedState = new ExpandedState(setting);
        applyExpandedState(expandedState);
    }
    
    // Builds {"id":…,"exp":…,"childs":[…]} recursively. "childs" lists only folder children, and
    // only when this node is expanded, and it is left out when empty. For example, an expanded
    // root holding one collapsed folder with id 5 gives
    // {"id":r,"exp":true,"childs":[{"id":5,"exp":false}]}.
    public JSONObject getExpandedSetting() {
        final JSONObject node = new JSONObject();
        final SourceNode value = getValue();
        node.put("id", value.getId());
        node.put("exp", expandedProperty().get());
        if (!expandedProperty().get()) {
            return node;
        }
        
        final List<Object> expNodes = new ArrayList<>();
        for (TreeItem<SourceNode> child : getChildren()) {
            if (!(child instanceof TreeNode)) {
                continue;
            }
            TreeNode childNode = (TreeNode) child;
            if (childNode.getValue() instanceof FolderSource) {
                expNodes.add(childNode.getExpandedSetting());
            }
        }
        
        if (!expNodes.isEmpty()) {
            node.put("childs", new JSONArray(expNodes.toArray()));
        }
        return node;
    }
    
    
    // Parsed form of the JSON that getExpandedSetting writes. A missing key keeps its default:
    // collapsed, id 0 and no children.
    final static class ExpandedState {
        boolean expanded = false;
        long id = 0;
        ArrayList<ExpandedState> children = new ArrayList<>();
        
        private ExpandedState(JSONObject node) {
            try {
                load(node);
            } catch (JSONException ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
        
        /**
         * On malformed JSON the error is logged and the state stays at its defaults, or is only
         * partly filled, rather than throwing.
         */
        public ExpandedState(String settings) {
            try {
                final JSONObject root = new JSONObject(settings);
                load(root);
            } catch (JSONException ex) {
                LOG.error(ex.getMessage(), ex);
            }
            
        }
        
        private void load(JSONObject node) {
            if (node.has("id")) {
                id = node.getLong("id");
            }
            if (node.has("exp")) {
                expanded = node.getBoolean("exp");
            }
            if (node.has("childs")) {
                final JSONArray array = node.getJSONArray("childs");
                // Entries in "childs" that are not JSON objects are skipped.
                for (Object obj : array) {
                    if (obj instanceof JSONObject) {
                        JSONObject object = (JSONObject) obj;
                        ExpandedState es = new ExpandedState(object);
                        children.add(es);
                    }
                }
                
            }
        }
    }
    
    // Two folders, or two GPX sources, compare as equal, and the sort keeps their current order.
    // All other nodes are ordered by title.
    public static final Comparator<TreeItem<SourceNode>> NODE_ORDER = (o1, o2) -> {
        SourceNode v1 = o1.getValue();
        SourceNode v2 = o2.getValue();
        if ((v1 instanceof FolderSource && v2 instanceof FolderSource)
                || (v1 instanceof GpxSource && v2 instanceof GpxSource)) {
            return 0;
        }
        // Folders sort before everything else, then GPX sources, then the rest by title ignoring
        // case. For example, titles "b" and "A" order as "A", "b".
        if (v1 instanceof FolderSource) {
            return -1;
        }
        if (v2 instanceof FolderSource) {
            return 1;
        }
        if (v1 instanceof GpxSource) {
            return -1;
        }
        if (v2 instanceof GpxSource) {
            return 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(v1.getTitle(), v2.getTitle());
    };
    
    
}
