/*
 * Common base for project source items, holding the parent link, the root, the parsed time, a flag
 * and a SourceStateHolder built from the MediaFile the item was created from. The constructor
 * registers flag, time, stateHolder and extraState as child states, so the container's snapshots
 * and change sets include them. SourceState captures location, time and extra-state snapshots when
 * created, and SourceChanges compares two such snapshots part by part. Subclasses narrow these by
 * overriding initState and initChanges. Type queries use instanceof checks against the concrete
 * subclasses rather than a stored field.
 */
package com.dradara.project.model;

import com.dradara.project.Project;
import com.dradara.desktop.model.MediaFile;
import com.dradara.desktop.state.SourceStateHolder;
import com.dradara.sdk.IFolderSource;
import com.dradara.sdk.IRootFolderSource;
import com.dradara.sdk.ISource;
import com.dradara.sdk.SourceType;

import java.nio.file.Path;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.Time;

public abstract class BaseSource extends Identifiable implements ISource {

    private final FolderSource parent;
    private final RootFolder root;
    private final String name;
    /**
     * Parse time when creating
     */
    private final Time time;
    private final BooleanState flag = new BooleanState();
    private final SourceStateHolder stateHolder;
    private final SourceExtraState extraState;
    private final SourceStateHolder.Changer changeTracker;
    private boolean stateAccessed;
    private String relativePath;

    public BaseSource(Project project, FolderSource parent, final MediaFile o) {
        super(project);
        this.setFile(o);
        this.parent = parent;
        // findRoot reads this.parent, so parent must be assigned first; a non-root source with a
        // null parent fails there with NullPointerException.
        this.root = findRoot();

        name = o.getFolder().getEmptyIfNull();
        time = new Time(o.getParseTime().get());
        stateHolder = new SourceStateHolder(this, o);
        changeTracker = new SourceStateHolder.Changer(stateHolder);

        extraState = new SourceExtraState();

        // SourceState's constructor reads stateHolder, time and extraState, so all of them must be
        // set before any state snapshot is taken.
        addChildState(flag, time, stateHolder, extraState);
    }

    public final FolderSource getParentSource() {
        return parent;
    }

    public final RootFolder getRootSource() {
        return root;
    }

    private String getName() {
        return name;
    }

    private static void noop() {
    }

    public final SourceExtraState getExtraState() {
        // Records that the extra state has been handed out; the flag is only ever set here and
        // never reset.
        if (!stateAccessed) {
            stateAccessed = true;
        }
        return extraState;
    }

    public String getRelativePath() {
        // The result is cached on first use, so a later change to getPath is not reflected.
        if (relativePath != null) {
            return relativePath;
        }
        if (this instanceof RootFolder) {
            relativePath = "";
            return relativePath;
        }

        // Strips the root path plus one separator character: root /a/b and path /a/b/c/d.jpg give
        // c/d.jpg. The path must start with the root path followed by a separator for the cut to
        // land correctly.
        relativePath = getPath().toString().substring(root.getPath().toString().length() + 1);

        return relativePath;
    }

    private Path getRootPath() {
        // Folders use their own path; any other source uses its parent folder's path.
        if (this instanceof FolderSource) {
            return getPath();
        }

        return parent.getPath();
    }


    public abstract Path getPath();

    public final Time getTime() {
        return time;
    }

    public final SourceStateHolder getStateHolder() {
        return stateHolder;
    }

    public final Device getDevice() {
        return stateHolder.getDevice();
    }

    @Override
    public long getSession() {
        // Mixes the project's session id into the inherited value by XOR, e.g. 0b1010 ^ 0b0110
        // gives 0b1100.
        return super.getSession() ^ getProject().getSessionInfo().getId();
    }

    public long getStartTime() {
        return stateHolder.getStartTime();
    }

    /**
     * getStartTime asks the state holder, while this bypasses it and reads the start time stored
     * on the record.
     */
    public long getStartTimeRaw() {
        return stateHolder.getRecord().getStartTime();
    }

    @Override
    public long getDuration() {
        return stateHolder.getRecord().getDuration().get();
    }

    public final BooleanState getFlag() {
        return flag;
    }

    public final boolean isFlagged() {
        return flag.get();
    }

    public MediaFile findRecord() {
        // Looks the record up in the project by this item's id on every call; TelemigerSource
        // overrides this to return its held model.
        return getProject().findItem(getId());
    }

    private Long findIdForCurrentType() {
        SourceType type = getType();
        return getProject().getSettingsStore().findIdForType(getId(), type);
    }

    private Long findIdForType(final SourceType sourceType) {
        return getProject().getSettingsStore().findIdForType(getId(), sourceType);
    }

    public abstract String getTitle();

    //region Type
    private boolean isFolder() {
        return this instanceof FolderSource;
    }

    private boolean isImage() {
        return this instanceof ImageMetadata;
    }

    private boolean isVideo() {
        return this instanceof VideoItem;
    }

    private boolean isGpx() {
        return this instanceof GpxSource;
    }

    private boolean isTelemiger() {
        return this instanceof TelemigerSource;
    }

    // Walks up the parent chain (bounded) until the root folder is reached.
    private final RootFolder findRoot() {
        if (this instanceof RootFolder) {
            return (RootFolder) this;
        }

        BaseSource owner = parent;
        // If 9999999 steps pass without reaching a RootFolder, the cast after the loop throws
        // ClassCastException; a null parent anywhere in the chain throws NullPointerException at
        // owner.parent.
        for (int i = 0; i < 9999999; i++) {
            if (owner instanceof RootFolder) {
                return (RootFolder) owner;
            }

            owner = owner.parent;
        }
        return (RootFolder) owner;
    }

    public SourceType getType() {
        // The first matching check wins, and anything that is none of the four, such as a
        // FolderSource, reports FOLDER.
        if (this instanceof VideoItem) {
            return SourceType.VIDEO;
        }

        if (this instanceof ImageMetadata) {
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

    private boolean matchesType(SourceType sourceType) {
        return getType() == sourceType;
    }
    //endregion

    //region Time conversion

    public long convertToRawTime(long utcMillis) {
        // Delegates to the device from the state holder; convertToUtcTime below goes the other
        // way.
        return stateHolder.getDevice().convertToRawTime(utcMillis);
    }

    public long convertToUtcTime(long rawMillis) {
        return stateHolder.getDevice().convertToUtcTime(rawMillis);
    }
    //endregion

    private SourceStateHolder.Changer getChangeTracker() {
        return changeTracker;
    }

    public SourceState getSourceState() {
        // The cast holds because initState creates a SourceState; a subclass overriding initState
        // must return a SourceState subtype.
        return (SourceState) super.getState();
    }

    public SourceChanges getSourceChanges(ItemState sinceState, ItemState toState) {
        return (SourceChanges) super.getChanges(sinceState, toState);
    }

    @Override
    public SourceState getState() {
        // getState and getChanges route through the SourceState-typed methods, so a subclass
        // override of those methods is used here too.
        return getSourceState();
    }

    @Override
    public ItemChanges getChanges(ItemState sinceState, ItemState toState) {
        return getSourceChanges(sinceState, toState);
    }

    @Override
    protected ItemState initState() {
        return new SourceState();
    }

    @Override
    protected ItemChanges initChanges(ItemState sinceState, ItemState toState) {
        return new SourceChanges((SourceState) sinceState, (SourceState) toState);
    }

    private SourceChanger newChanger() {
        return new SourceChanger(this);
    }

    @Override
    public IRootFolderSource getRoot() {
        return root;
    }

    @Override
    public IFolderSource getParent() {
        return parent;
    }

    public class SourceState extends StateContainer.ContainerState {
        public final SourceStateHolder.LocationState locationState;
        public final Time.TimeState timeState;
        public final SourceExtraState.ExtraState extraState;

        /**
         * Captures the parts when the snapshot is built: the location from the holder, the time
         * via getState and a fresh extra-state snapshot from newState.
         */
        protected SourceState() {
            locationState = getStateHolder().getLocationState();
            timeState = getTime().getState();
            extraState = getExtraState().newState();
        }

        @Override
        public BaseSource getOwner() {
            return (BaseSource) super.getOwner();
        }
    }

    public class SourceChanges extends StateContainer.ContainerChanges {

        public final SourceStateHolder.LocationChanges locationChanges;
        public final Time.TimeChanges timeChanges;
        public final SourceExtraState.ExtraChanges extraChanges;

        public SourceChanges(SourceState currState, SourceState lastState) {
            // Each part's changes are computed by the component that owns it; hasChanged is true
            // if the container or any of the three parts reports a change.
            super(currState, lastState);

            locationChanges = getStateHolder().changesBetween(currState.locationState, lastState.locationState);
            timeChanges = getTime().getChanges(currState.timeState, lastState.timeState);
            extraChanges = getExtraState().changesBetween(currState.extraState, lastState.extraState);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || locationChanges.hasChanged()
                    || timeChanges.hasChanged()
                    || extraChanges.hasChanged();
        }

        private SourceState currSourceState() {
            return (SourceState) super.getCurrState();
        }

        private SourceState lastSourceState() {
            return (SourceState) super.getLastState();
        }
    }

    /**
     * Typed StateChanger bound to one BaseSource; newChanger creates a new one on each call.
     */
    public static final class SourceChanger extends StateChanger<BaseSource> {

        public SourceChanger(final BaseSource owner) {
            super(owner);
        }

    }
}
