/*
 * Common base for every node in the source tree. It holds the parent, the root found at
 * construction, the parse time, the date/time data and the sensor list, and it registers the
 * stateful parts as child states so snapshots and diffs cover them. The constructor climbs parent
 * links until it meets a RootFolderSource and keeps that as the root, so every non-root node needs
 * an ancestor chain that ends in one. getType maps the concrete subclass to a SourceType, while
 * device lookups, the session and time conversion reach through the project and the device that
 * the date/time object returns. SourceState captures child snapshots and SourceChanges diffs them
 * field by field.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.project.model.Source;
import com.dradara.source.time.SourceDateTime;
import com.dradara.sdk.ISource;
import com.dradara.sdk.SourceType;

import java.nio.file.Path;
import java.util.TimeZone;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.Time;

/**
 * Base class of all sources in the project tree.
 *
 * <p>Implements {@link ISource} and keeps references to the parent folder and to the root folder
 * of the tree.</p>
 */
public abstract class SourceNode
        extends ProjectItem
        implements ISource {

    private final SourceDateTime dateTime;

    private final BooleanState pathExists = new BooleanState();

    private final FolderSource parent;
    private final RootFolderSource root;

    private final Time parseTime;

    private final String parentFolderKey;

    /**
     * Turned to true on the first call to getSensorList and never reset.
     */
    private boolean sensorListRequested;
    private final SensorList sensorList;

    private final SourceDateTime.SourceDateTimeChanger saveDateTimeChanger;

    /**
     * Cache for getRelativePath, filled on the first call and never cleared, so a later change of
     * path or root is not reflected.
     */
    private String relativePath;

    public SourceNode(Project project, FolderSource parent, Source model) {
        super(project);
        // The id is loaded first; getModel and the device link lookups later resolve this node
        // through it.
        loadId(model);

        FolderSource sourceParent = parent;

        // Must be assigned before the climb below, because its first step reads it back through
        // getParent().
        this.parent = sourceParent;

        // walk up the parents until the root folder is reached
        SourceNode node = this;
        // A root has no parent to climb, so it is its own root; other nodes start at the parent
        // and step up. The loop stops at the first RootFolderSource or after 9999999 steps. A null
        // link on the way throws a NullPointerException, and reaching the cap makes the cast below
        // fail.
        if (!(this instanceof RootFolderSource)) {
            node = node.getParent();

            int maxLimiter = 9999999;
            int index = 0;
            while (index < maxLimiter && !(node instanceof RootFolderSource)) {
                node = node.getParent();
                index++;
            }
        }

        this.root = (RootFolderSource) node;
        this.parentFolderKey = model.getFolderAttr().getEmptyIfNull();
        this.parseTime = new Time(model.getParseTimeAttr().get());
        this.dateTime = new SourceDateTime(this, model);

        this.saveDateTimeChanger = new SourceDateTime.SourceDateTimeChanger(this.dateTime);
        this.sensorList = new SensorList();

        // Registered as child states so the container's state handling covers them; pathExists is
        // registered here, but SourceState takes no snapshot of it.
        addChildState(pathExists,
                parseTime,
                dateTime,
                sensorList);
    }

    @Override
    public FolderSource getParent() {
        return parent;
    }

    @Override
    public RootFolderSource getRoot() {
        return root;
    }

    public String getParentFolderKey(){
        return parentFolderKey;
    }

    // Static code

    private static void initRegistry() {
    }

    public SensorList getSensorList() {
        if (!sensorListRequested) {
            sensorListRequested = true;
        }
        return sensorList;
    }

    // Runtime Model

    public abstract Path getPath();

    public String getRelativePath(){
        if(relativePath != null) {
            return relativePath;
        }

        // A root has an empty relative path, cached like any other value.
        if(this instanceof RootFolderSource){
            relativePath = "";
            return "";
        }

        // Assumes the node path starts with the root path followed by one separator, unless the
        // root path already ends with one; for root /data and node /data/a/b.mp4 the result is a/b.mp4.
        String absolutePath = getPath().toString();
        String rootPath = getRoot().getPath().toString();
        // The separator comes from the node's own file system, so paths on a Windows file system
        // use a backslash.
        String separator = getPath().getFileSystem().getSeparator();
        // When the root already ends in the separator, as with root / and node /a.mp4, start is 1
        // and the result is a.mp4.
        int start = rootPath.endsWith(separator) ? rootPath.length() : rootPath.length()+1;
        relativePath = absolutePath.substring(start);
        return relativePath;
    }

    public Path getDirectory() {
        // A folder is its own directory; any other node uses its parent's path, so a non-folder
        // node without a parent fails here.
        if (this instanceof FolderSource) {
            return getPath();
        }
        return getParent().getPath();
    }

    public Time getParseTime() {
        return parseTime;
    }

    public SourceDateTime getDateTime() {
        return dateTime;
    }

    public Device getDevice() {
        return dateTime.getDevice();
    }

    @Override
    public long getSession() {
        // XOR folds the project's device session into this item's session, so a change in either
        // value while the other stays the same changes the result.
        return super.getSession() ^ getProject().getDevicesSession();
    }

    public long getStartTime() {
        return dateTime.getStartTimeUtc();
    }

    public long getStartTimeRaw() {
        return dateTime.getRawPeriod().getStartTime();
    }

    /**
     * Returns the duration of the raw period.
     */
    public long getDuration() {
        return dateTime.getRawPeriod().getDuration().get();
    }

    public BooleanState getPathExists() {
        return pathExists;
    }

    private boolean isPathExisting() {
        return getPathExists().get();
    }

    public Source getModel() {
        // Looks the model up in the project by id on each call instead of keeping the one passed
        // to the constructor.
        return getProject().getSourceById(getId());
    }

    public Long getDeviceId() {
        // Uses this node's own getType, so a folder asks for its FOLDER link.
        return getDeviceIdByType(getType());
    }

    public final Long getDeviceIdByType(SourceType type) {
        return getProject().getSourceDeviceLinkDb().findDeviceId(getId(), type);
    }

    // ---- ISource contract ----

    // getId() is provided by ProjectItem

    public abstract String getTitle();

    private final RootFolderSource findRoot() {
        if (this instanceof RootFolderSource) {
            return (RootFolderSource) this;
        }
        // Same climb as in the constructor, with the same step cap and the same failure cases.
        SourceNode source = getParent();

        int maxLimiter = 9999999;
        int index = 0;
        while (index < maxLimiter && !(source instanceof RootFolderSource)) {
            source = source.getParent();
            index++;
        }

        return (RootFolderSource) source;
    }

    public long convertToRawTime(long utcTime) {
        Device device = getDevice();
        long deviceTimeUtc = utcTime;

        String timezoneId = device.getSetupTime().getTimeZoneId().get();
        // A missing zone id falls back to UTC, whose offset is zero.
        if (timezoneId == null) {
            timezoneId = "UTC";
        }
        long deviceSetupTimeUtcOffset = device.getSetupTime().getOffset().get();

        // Adds the zone's offset at that instant, daylight saving included, and subtracts the
        // stored setup offset: a zone offset of 3600000 with a setup offset of 0 moves 1000 to
        // 3601000. The offset is taken at the UTC instant itself, and an id TimeZone does not know
        // resolves to GMT.
        deviceTimeUtc = deviceTimeUtc + TimeZone.getTimeZone(timezoneId).getOffset(deviceTimeUtc) - deviceSetupTimeUtcOffset;

        return deviceTimeUtc;
    }

    public long convertToUtcTime(long deviceTimeUtc) {
        return getDevice().toUtc(deviceTimeUtc);
    }

    private boolean isFolder() {
        return this instanceof FolderSource;
    }

    private boolean isImage() {
        return this instanceof ImageSource;
    }

    private boolean isVideo() {
        return this instanceof VideoSource;
    }

    private boolean isGpx() {
        return this instanceof GpxSource;
    }

    private boolean isTelemiger() {
        return this instanceof TelemigerSource;
    }

    /**
     * Returns the exact public source type exposed by this node.
     */
    public SourceType getType() {
        // Checked in a fixed order, and anything unmatched, folders included, reports FOLDER; a
        // subclass of one of these classes reports that class's type.
        if (this instanceof VideoSource) {
            return SourceType.VIDEO;
        }
        if (this instanceof ImageSource) {
            return SourceType.IMAGE;
        }
        if (this instanceof GpxSource) {
            return SourceType.GPX;
        }
        if (this instanceof TelemigerSource) {
            return SourceType.TELEMIGER;
        }

        return SourceType.FOLDER;
    }

    /**
     * Returns whether this node currently exposes the requested public type.
     */
    private boolean isType(SourceType type) {
        if (type == getType()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached changer of this node's date/time.
     */
    public SourceDateTime.SourceDateTimeChanger getSaveDateTimeChanger() {
        return saveDateTimeChanger;
    }

    // STATE

    public class SourceState extends StateContainer.ContainerState {
        public final SourceDateTime.SourceDateTimeState dateTime;
        public final Time.TimeState parseTime;

        public final SensorList.SensorListState sensorList;

        protected SourceState() {
            // Each field takes the child's current getState, so the snapshot holds the children's
            // states as they were when it was built.
            dateTime = getDateTime().getState();
            parseTime = getParseTime().getState();

            sensorList = getSensorList().getState();
        }

        @Override
        public SourceNode getOwner() {
            return (SourceNode) super.getOwner();
        }
    }

    @Override
    protected ItemState initState() {
        return new SourceState();
    }

    public class SourceChanges extends StateContainer.ContainerChanges {
        public final SourceDateTime.SourceDateTimeChanges dateTime;
        public final Time.TimeChanges parseTime;

        public final SensorList.SensorListChanges sensorList;

        public SourceChanges(SourceState curr, SourceState last) {
            super(curr, last);

            // Each child diff pairs the current and last child snapshots; dateTime and sensorList
            // use diff and changesBetween rather than getChanges.
            dateTime = getDateTime().diff(curr.dateTime, last.dateTime);
            parseTime = getParseTime().getChanges(curr.parseTime, last.parseTime);

            sensorList = getSensorList().changesBetween(curr.sensorList, last.sensorList);
        }

        @Override
        public boolean hasChanged() {
            // A node counts as changed if the base container or any of the three children changed;
            // pathExists has no entry in this test.
            if (super.hasChanged()
                    || dateTime.hasChanged()
                    || parseTime.hasChanged()
                    || sensorList.hasChanged()
            ) {
                return true;
            }
            return false;
        }

        @Override
        public SourceState getCurrState() {
            return (SourceState) super.getCurrState();
        }

        @Override
        public SourceState getLastState() {
            return (SourceState) super.getLastState();
        }
    }

    @Override
    protected ItemChanges initChanges(ItemState currState, ItemState lastState) {
        // The casts assume both snapshots came from getState of a SourceNode.
        return new SourceChanges((SourceState) currState, (SourceState) lastState);
    }

    @Override
    public SourceState getState() {
        return (SourceState) super.getState();
    }

    public SourceChanges getTypedChanges(ItemState currState, ItemState lastState) {
        return (SourceChanges) super.getChanges(currState, lastState);
    }

    public static final class SourceChanger extends StateChanger<SourceNode> {
        public SourceChanger(SourceNode owner) {
            super(owner);
        }
    }

    public final SourceChanger initDefaults() {
        return new SourceChanger(this);
    }

    // Final

    @Override
    public ItemChanges getChanges(ItemState currState, ItemState lastState){
        // Routes through getTypedChanges, so a subclass that overrides that method also changes
        // what this returns.
        return getTypedChanges(currState, lastState);
    }
}
