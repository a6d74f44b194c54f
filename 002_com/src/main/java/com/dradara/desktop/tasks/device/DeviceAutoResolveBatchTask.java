package com.dradara.desktop.tasks.device;

import com.dradara.project.Project;
import com.dradara.project.devices.DeviceMatch;
import com.dradara.project.devices.ProjectDevices;
import com.dradara.gpx.MetadataReader;
import com.dradara.sensor.Device;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.notification.Toast;
import com.dradara.desktop.notification.ToastManager;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task;
import com.dradara.sdk.SourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Background task to resolve device associations for multiple source items in the 
 * {@link #getProject() project}.
 * 
 */
public final class DeviceAutoResolveBatchTask extends ProjectTask
{
    protected static final String TASK_KEY = "Task.Project.DeviceAutoResolveBatch";

    public static final String TITLE_KEY = TASK_KEY+".title";
    private final String title = MainWindow.getInstance().getLocalizedString(TITLE_KEY);

    public static final String TITLE_SOURCE_KEY = TASK_KEY+".titleSource";
    private final String titleSource = MainWindow.getInstance().getLocalizedString(TITLE_SOURCE_KEY);

    /** Default toast message when a device is matched automatically. */
    public static final String TOAST_DEFAULT_TITLE_KEY  = TASK_KEY+".toast.default.title";
    private final String toastDefaultTitle  = MainWindow.getInstance().getLocalizedString(TOAST_DEFAULT_TITLE_KEY);

    /** Default toast message when a device is matched automatically. */
    public static final String TOAST_DEFAULT_BODY_KEY  = TASK_KEY+".toast.default.body";
    private final String toastDefaultBody  = MainWindow.getInstance().getLocalizedString(TOAST_DEFAULT_BODY_KEY);

    /** Action caption of the "default" toast. */
    public static final String TOAST_DEFAULT_ACTION_KEY = TASK_KEY+".toast.default.action";
    private final String toastDefaultAction = MainWindow.getInstance().getLocalizedString(TOAST_DEFAULT_ACTION_KEY);

    /** Toast title when a device has been created automatically. */
    public static final String TOAST_CREATED_TITLE_KEY  = TASK_KEY+".toast.created.title";
    private final String toastCreatedTitle  = MainWindow.getInstance().getLocalizedString(TOAST_CREATED_TITLE_KEY);

    /** Default toast message when a device has been created automatically. */
    public static final String TOAST_CREATED_BODY_KEY  = TASK_KEY+".toast.created.body";
    private final String toastCreatedBody  = MainWindow.getInstance().getLocalizedString(TOAST_CREATED_BODY_KEY);

    /** Action caption of the "created new device" toast. */
    public static final String TOAST_CREATED_ACTION_KEY = TASK_KEY+".toast.created.action";
    private final String toastCreatedAction = MainWindow.getInstance().getLocalizedString(TOAST_CREATED_ACTION_KEY);

    private final ProjectDevices deviceProfileFacade;

    private final MetadataReader propertyExtractor = new MetadataReader();

    //---[ state ]------------------------------------------------------------

    private SourceNode currentDevice;

    private int progressCurrent;
    private int progressTotal;


    //---[ code ]-------------------------------------------------------------

    public DeviceAutoResolveBatchTask (MainWindow mainWindow, Project project)
    {
        super(mainWindow, project);
        deviceProfileFacade = project.getDeviceProfileFacade();
    }

    @Override	// getTitle
    public  final String getTitle()
    {
        SourceNode currentDevice = this.currentDevice;
        if (currentDevice == null) {
            return title;
        }
        else {
            // titleSource is a format pattern and gets the current item's title as its argument.
            return String.format(titleSource, currentDevice.getTitle());
        }
    }
    @Override
    public  final int getProgressTotal()
    {
        return progressTotal;
    }
    @Override
    public  final int getProgressCurrent()
    {
        return progressCurrent;
    }

    @Override
    protected final Task.Status execute()
    {
        Project project = getProject();
        if (project == null) {
            return Task.Status.FINISH_OK;
        }
        FolderSource root = project.getRoot();
        if (root == null) {
            return Task.Status.FINISH_OK;
        }

        // find all candidates
        List<SourceNode> candidates = new ArrayList<>();
        // Null entries and folders are dropped here, so only leaf items count towards the progress
        // total.
        for (SourceNode childRecurse : root.getChildsRecurse()) {
            if (childRecurse == null) {
                continue;
            }
            if (childRecurse instanceof FolderSource) {
                continue;
            }
            candidates.add(childRecurse);
        }

        // The total is fixed once candidates are collected; progressCurrent reaches it only if the
        // loop runs to the end.
        progressTotal   = candidates.size();
        progressCurrent = 0;

        // iterate over the candidates and resolve their device
        for (SourceNode candidate : candidates)	{
            // Checked before each item, so shutdown ends the batch between items and returns
            // FINISH_ABORT with progress left partial.
            if (DradaraApp.isShuttingDown()) {
                return Task.Status.FINISH_ABORT;
            }

            // getTitle reads this field from another thread, so it is set before the work and
            // cleared after the loop to fall back to the plain title.
            currentDevice = candidate;

            try {
                // Failures are logged and the batch moves on, so one unreadable item never stops
                // the rest; progress still advances for it.
                resolveDevice(candidate);
            }
            catch(Exception ex) {
                LOG.error("DeviceAutoResolveBatchTask.resolve failed for " + candidate.getTitle(), ex);
            }

            progressCurrent++;
        }

        currentDevice = null;
        return Task.Status.FINISH_OK;
    }

    /**
     * Extracting the device of the item from the content and update the source item data.
     * @param item item to resolve the device for
     */
    private void resolveDevice(SourceNode item)
    {
        // asserting valid input
        if (item == null) {
            return;
        }
        // folders have no metadata or content
        if (item instanceof FolderSource) {
            return;
        }

        SourceType type = item.getType();
        Map<String, String> props = propertyExtractor.readMetadata(item);
        String candidate = describeDevice(props);

        // An existing device for this type and candidate string wins; an unassigned item is
        // linked to it and a success toast is shown.
        Device device = deviceProfileFacade.getDevicesOfType(type).stream()
                .filter(d -> candidate != null && candidate.equals(d.getTitle().get())).findFirst().orElse(null);
        if (device != null) {
            // now we might prepare or optimize the device for matching
            if (candidate != null) {
                applyMatchHints(device, props);
            }
            if (item.getDeviceId() == null) {
                this.deviceProfileFacade.linkItemToDevice(item, device);
            }

            ToastManager.getInstance().show(Toast.Severity.SUCCESS,
                                             this.toastDefaultTitle,
                                             String.format(this.toastDefaultBody, device.getTitle().get()),
                                             () -> {
                                                 DeviceAutoResolveBatchTask.revealDeviceTab(device);
                                             },
                                             toastDefaultAction);

            return;
        }

        // nothing found, no device set then try to auto update
        if (item.getDeviceId() == null)
        {
            List<DeviceMatch> matches = this.deviceProfileFacade.getManager().findMatchingDevices(item);
            // Only the first match is used, and only when its score is above zero, so a zero-score
            // match counts as no match.
            if (!matches.isEmpty()
            &&  matches.get(0).getScore() > 0
            ) {
                Device bestMatch = matches.get(0).getDevice();
                this.deviceProfileFacade.linkItemToDevice(item, bestMatch);
            }
            // still nothing found, but the source file includes some kind of device string
            // create a new non-matching device for it and assign it to the item
            else if (candidate != null)
            {
                // The device is created from the raw candidate string and given hints before
                // linking, so later items with the same metadata can match it.
                Device newDevice = this.deviceProfileFacade.getManager().createDevice(candidate, type);
                applyMatchHints(newDevice, props);
                this.deviceProfileFacade.linkItemToDevice(item, newDevice);
                ToastManager.getInstance().show(Toast.Severity.WARN,
                                                 this.toastCreatedTitle,
                                                 String.format(this.toastCreatedBody, item.getTitle(), newDevice.getTitle().get()),
                                                 () -> {
                                                     DeviceAutoResolveBatchTask.revealDeviceTab(newDevice);
                                                 },
                                                 toastCreatedAction);
            }
        }
    }

    /**
     * Derives a human-readable device candidate string from a metadata property map.
     *
     * <p>Preference order for the candidate string:</p>
     * <ol>
     *   <li>{@code "make"} + {@code "model"} combined (trimmed, space-separated)</li>
     *   <li>{@code "model"} alone</li>
     *   <li>{@code "creator"}</li>
     *   <li>{@code "device_model"}</li>
     * </ol>
     *
     * <p>Returns {@code null} if no usable property is present.</p>
     *
     * @param props metadata property map, may be {@code null}
     * @return candidate device string, or {@code null}
     */
    private static String describeDevice(Map<String, String> props)
    {
        // A null or empty map gives null, which sends resolveDevice down the no-candidate paths.
        if (props == null || props.isEmpty()) {
            return null;
        }
        String make  = props.get("make");
        String model = props.get("model");
        if (make != null && !make.isBlank() && model != null && !model.isBlank()) {
            // With make "Garmin " and model " Edge 530" this yields "Garmin Edge 530"; the outer
            // trim is harmless because both parts are already non-blank.
            return (make.trim() + " " + model.trim()).trim();
        }
        if (model != null && !model.isBlank()) {
            return model.trim();
        }
        String creator = props.get("creator");
        if (creator != null && !creator.isBlank()) {
            return creator.trim();
        }
        String deviceModel = props.get("device_model");
        if (deviceModel != null && !deviceModel.isBlank()) {
            return deviceModel.trim();
        }
        return null;
    }

    /**
     * Registers useful metadata props as match hints on the given device.
     *
     * <p>Only non-null, non-blank values for {@code "model"}, {@code "make"}, and
     * {@code "creator"} are added as match hints.</p>
     *
     * @param device device to register hints on
     * @param props  metadata property map, must not be {@code null}
     */
    private void applyMatchHints(Device device, Map<String, String> props)
    {
        // Hints keep insertion order: model, then "make model", then creator, with duplicates
        // skipped.
        List<String> hints = new ArrayList<>();

        String model = props.get("model");
        String make  = props.get("make");
        String creator = props.get("creator");

        if (model != null && !model.isBlank()) {
            hints.add(model.trim());
        }
        // The combined hint needs both make and model; make alone is never added.
        if (make != null && !make.isBlank() && model != null && !model.isBlank()) {
            String combined = (make.trim() + " " + model.trim()).trim();
            if (!hints.contains(combined)) {
                hints.add(combined);
            }
        }
        if (creator != null && !creator.isBlank() && !hints.contains(creator.trim())) {
            hints.add(creator.trim());
        }

        // Existing hints are replaced and the device is saved only when at least one hint was
        // found, so empty metadata never wipes earlier hints.
        if (!hints.isEmpty()) {
            device.getMatchHints().set(hints);
            this.deviceProfileFacade.getManager().saveDevice(device);
        }
    }

    /**
     * Selects the given device in the device tab pane.
     *
     * <p>If {@code device} is {@code null} or {@link MainWindow#getInstance()} returns
     * {@code null}, this method is a no-op.</p>
     *
     * @param device the device whose tab should be revealed, may be {@code null}
     */
    private static void revealDeviceTab(Device device)
    {
        if (device == null) {
            return;
        }
        MainWindow mainWindow = MainWindow.getInstance();
        if (mainWindow == null) {
            return;
        }
        // Reveals the device by its local id in the device tab pane.
        mainWindow.getTabPaneManager().getTabPaneSeed().openDevice(device.getLocalId());
    }
}
