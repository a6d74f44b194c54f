/*
 * Builds an editor form for one device and keeps it in two-way sync with the model. The
 * constructor seeds each control from the device and attaches listeners that write user edits
 * straight back into the device's properties. The offset is shown in whole seconds but stored in
 * milliseconds. On each refresh tick, onRefresh checks the device session. Only when the session
 * has moved does it fetch the pair count and post refreshFrom to the FX thread, which rewrites the
 * controls with the updating flag raised so those listeners do not echo the values back. The
 * stepper buttons edit the offset text field, so they reach the model through the same offset
 * listener.
 */
package com.dradara.desktop.device.editor;

import com.dradara.project.Project;
import com.dradara.sensor.Device;
import com.dradara.desktop.controls.TimeZoneComboBox;
import com.dradara.desktop.notify.HintLabelFactory;
import com.dradara.desktop.app.MenuPage;
import com.dradara.sdk.SourceType;

import java.time.ZoneId;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Compact device card form panel:
 *
 * <ul>
 *   <li>{@code Source}   — label, non-editable; tells the user what
 *       kind of device this is (video / gpx / telemiger / etc.)</li>
 *   <li>{@code Title}    — single-line text input</li>
 *   <li>{@code Time zone} — {@link TimeZoneComboBox} bound directly
 *       to the device's setup time zone</li>
 *   <li>{@code Offset, sec} — signed seconds with step buttons</li>
 *   <li>{@code Match hints}  — live-bound chip strip</li>
 * </ul>
 *
 * <p>The status pair count label is updated from {@link #onRefresh()}.</p>
 */
public final class DeviceCardPane extends MenuPage<VBox> {

    /**
     * Prefix shared by every localisation key of this pane, so the name key resolves to
     * "DeviceCardPane.field.name".
     */
    public static final String PANE_ID = "DeviceCardPane";

    public static final String FIELD_NAME_KEY     = PANE_ID + ".field.name";
    /**
     * Bound into labels by labelFor, so the label text follows whatever value this property holds.
     */
    private final ReadOnlyStringProperty nameText = localizedProperty(FIELD_NAME_KEY);

    public static final String FIELD_TYPE_KEY     = PANE_ID + ".field.type";
    private final ReadOnlyStringProperty typeText = localizedProperty(FIELD_TYPE_KEY);

    public static final String FIELD_TZ_KEY       = PANE_ID + ".field.tz";
    private final ReadOnlyStringProperty tzText   = localizedProperty(FIELD_TZ_KEY);

    public static final String FIELD_OFFSET_KEY   = PANE_ID + ".field.offset";
    private final ReadOnlyStringProperty offsetText = localizedProperty(FIELD_OFFSET_KEY);

    public static final String FIELD_HINTS_KEY    = PANE_ID + ".field.hints";
    private final ReadOnlyStringProperty hintsText = localizedProperty(FIELD_HINTS_KEY);

    /**
     * Used here only to look up the per-device pair count in onRefresh.
     */
    private final Project facade;
    private final Device device;
    private final VBox pane;

    private final TextField titleField;
    private final Label typeLabel;
    private final TimeZoneComboBox zoneField;
    private final TextField offsetField;
    private final DeviceHintsListPane hintsPane;
    /**
     * Shows the pair count from the latest refresh and reads "0" until the first refresh that gets
     * past the session check.
     */
    private final Label statusLabel = new Label("0");

    /**
     * Starts at -1 so the first refresh goes through unless the device itself reports session -1.
     */
    private long lastSession = -1L;

    /** True while we're programmatically writing fields — suppress
     *  the listeners that push GUI input back into the model. */
    private boolean updating = false;

    public DeviceCardPane(Project facade, Device device) {
        this.facade = facade;
        this.device = device;

        titleField = new TextField(device.getTitle().get());
        final SourceType st = device.getSourceType().get();
        typeLabel = new Label(sourceTypeText(st));

        final ZoneId zone = device.getSetupTime().getTimeZoneId().toZoneId();
        final TimeZoneComboBox tz = new TimeZoneComboBox(false);
        tz.valueProperty().set(zone);
        zoneField = tz;

        // The model offset is in milliseconds and integer division truncates toward zero, so 1500
        // shows as "1" and -1500 as "-1".
        offsetField = new TextField(
                String.valueOf(device.getSetupTime().getOffset().get() / 1000));
        offsetField.setPromptText("offset, sec (signed)");

        hintsPane = new DeviceHintsListPane(device);

        // Wire GUI edits back to the model.
        titleField.textProperty().addListener((obs, prev, next) -> {
            if (updating) return;
            // Writes only on a real difference, so text that already matches the model does not
            // cause a redundant set.
            if (!Objects.equals(device.getTitle().get(), next))
                device.getTitle().set(next);
        });

        zoneField.valueProperty().addListener((obs, prev, next) -> {
            if (updating) return;
            // A null selection is ignored, so clearing the combo box never clears the device's
            // time zone.
            if (next == null) return;
            if (!Objects.equals(device.getSetupTime().getTimeZoneId().toZoneId(), next))
                device.getSetupTime().getTimeZoneId().set(next);
        });

        offsetField.textProperty().addListener((obs, prev, next) -> {
            if (updating) return;
            try {
                // Surrounding spaces are trimmed, so "  -3 " becomes -3000 ms. Partial input such
                // as "" or "-" throws, and the model keeps its last value while the user goes on
                // typing.
                final long v = Long.parseLong(next.trim()) * 1000L;
                if (device.getSetupTime().getOffset().get() != v)
                    device.getSetupTime().getOffset().set(v);
            } catch (NumberFormatException ignored) { /* keep editing */ }
        });

        // Runs after every control field is assigned, because the layout places those controls
        // into the grid.
        this.pane = buildPane();
        // Hands the hints pane to the base page as a child; its own chip strip is placed into the
        // grid by buildPane.
        addChildren(hintsPane);
    }

    /**
     * Refresh interval reported to the base page, in milliseconds.
     */
    @Override
    protected final long refreshIntervalMillis() { return 250L; }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        final long session = device.getSession();
        // Skips all work while the device session number is unchanged, so the pair count is looked
        // up only after the device reports a new session.
        if (session == lastSession) return;
        lastSession = session;

        // Devices with no entry in the per-device count map show 0.
        final int count = facade.getDeviceProfileFacade()
                .countItemsPerDevice()
                .getOrDefault(device.getLocalId(), 0);

        // The count is computed on the calling thread; only the control updates are posted to the
        // FX thread, with the count captured by value.
        Platform.runLater(() -> refreshFrom(count));
    }

    private void refreshFrom(int pairCount) {
        // Raised before any setText or setValue so the constructor's listeners return early; the
        // finally block lowers it even if an update throws.
        updating = true;
        try {
            final String title = device.getTitle().get();
            if (!Objects.equals(titleField.getText(), title)) {
                // Keeps the caret where the user left it when possible; if the new text is shorter
                // than the old caret index (caret 7, new length 4), the caret is left where
                // setText put it.
                final int caret = titleField.getCaretPosition();
                // A null title is displayed as an empty field.
                titleField.setText(title == null ? "" : title);
                if (caret <= titleField.getLength()) titleField.positionCaret(caret);
            }

            final ZoneId zone = device.getSetupTime().getTimeZoneId().toZoneId();
            if (!Objects.equals(zoneField.getValue(), zone))
                zoneField.setValue(zone);

            // Formatted exactly as in the constructor, so the string comparison below matches the
            // displayed form.
            final String offText = String.valueOf(device.getSetupTime().getOffset().get() / 1000);
            if (!Objects.equals(offsetField.getText(), offText)) {
                final int caret = offsetField.getCaretPosition();
                offsetField.setText(offText);
                if (caret <= offsetField.getLength()) offsetField.positionCaret(caret);
            }

            statusLabel.setText(String.valueOf(pairCount));
        } finally {
            updating = false;
        }
    }

    public static final String HELP_TZ_KEY        = PANE_ID + ".help.tz";
    private final ReadOnlyStringProperty tzHelpText     = localizedProperty(HELP_TZ_KEY);
    public static final String HELP_OFFSET_KEY    = PANE_ID + ".help.offset";
    private final ReadOnlyStringProperty offsetHelpText = localizedProperty(HELP_OFFSET_KEY);
    public static final String HELP_HINTS_KEY     = PANE_ID + ".help.hints";
    private final ReadOnlyStringProperty hintsHelpText  = localizedProperty(HELP_HINTS_KEY);

    private void bindListeners() {
        titleField.textProperty().addListener((obs, prev, next) -> {
            if (updating) return;
            if (!Objects.equals(device.getTitle().get(), next))
                device.getTitle().set(next);
        });

        zoneField.valueProperty().addListener((obs, prev, next) -> {
            if (updating) return;
            if (next == null) return;
            if (!Objects.equals(device.getSetupTime().getTimeZoneId().toZoneId(), next))
                device.getSetupTime().getTimeZoneId().set(next);
        });

        offsetField.textProperty().addListener((obs, prev, next) -> {
            if (updating) return;
            try {
                final long v = Long.parseLong(next.trim()) * 1000L;
                if (device.getSetupTime().getOffset().get() != v)
                    device.getSetupTime().getOffset().set(v);
            } catch (NumberFormatException ignored) { /* keep editing */ }
        });
    }

    /**
     * Two-column grid, with labels in column 0 and editors in column 1. The rows are type 0, title
     * 1, time zone 2, offset 3 and hints 4.
     */
    private VBox buildPane() {
        final GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(20));

        int row = 0;

        // row++ runs before the type label is added, so the label goes back to row - 1, which is
        // row 0.
        grid.add(labelFor(typeText),     0, row++); typeLabel.getStyleClass().add("tc-text-secondary"); grid.add(typeLabel, 1, row - 1);
        grid.add(labelFor(nameText),     0, row);   titleField.setMaxWidth(Double.MAX_VALUE); grid.add(titleField, 1, row++);

        grid.add(labelPairRow(tzText, tzHelpText), 0, row); zoneField.setMaxWidth(Double.MAX_VALUE); grid.add(zoneField, 1, row++);
        grid.add(labelPairRow(offsetText, offsetHelpText), 0, row); grid.add(buildStepperRow(), 1, row++);

        grid.add(labelPairRow(hintsText, hintsHelpText), 0, row); grid.add(hintsPane.getPane(), 1, row++);

        // The pair count label sits under the grid, 8 px below it.
        return new VBox(8, grid, statusLabel);
    }

    /** A label bound to the given localised text. */
    private static Label labelFor(ReadOnlyStringProperty text) {
        final Label l = new Label();
        l.textProperty().bind(text);
        // Stops the label from shrinking below its preferred width, so the text is not cut off
        // when the column narrows.
        l.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        return l;
    }

    /** A label followed by a [?] hint badge on the same line. */
    private static HBox labelPairRow(ReadOnlyStringProperty primary, ReadOnlyStringProperty help) {
        final Label main = labelFor(primary);
        // The [?] badge is built from both the field label text and its help text.
        final Label hint = HintLabelFactory.createHintLabel(primary, help);
        final HBox row = new HBox(6, main, hint);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** {@code TextField(offset)} + [−] / [+] step buttons.
     *  Each click nudges the offset by one second. Held down
     *  past an initial delay, the same click repeats continuously.
     */
    private HBox buildStepperRow() {
        // The minus button uses the Unicode minus sign rather than a hyphen.
        final Button down = new Button("\u2212");
        down.setStyle("-fx-min-width: 28px;");
        wireStepButton(down, -1);

        final Button up = new Button("+");
        up.setStyle("-fx-min-width: 28px;");
        wireStepButton(up, +1);

        offsetField.setPrefWidth(80);

        final HBox row = new HBox(4, down, offsetField, up);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Adjust the offset field by {@code delta}, parsing the value
     *  defensively. Used by both the click handler and the hold loop. */
    private void adjustOffset(int delta) {
        // Reads the seconds currently typed. If the field does not parse, it falls back to the
        // model: with text "abc" and an offset of 5000 ms, a +1 step writes "6".
        long v;
        try { v = Long.parseLong(offsetField.getText().trim()); }
        catch (NumberFormatException e) { v = device.getSetupTime().getOffset().get() / 1000; }
        // Only the text is set here; the offset listener then converts it to milliseconds and
        // updates the device.
        offsetField.setText(String.valueOf(v + delta));
    }

    /** Wires a step Button with press-to-repeat semantics.
     *  <ul>
     *    <li>press → fires once, arms an initial delay timer</li>
     *    <li>held past initial delay → starts a continuous repeat</li>
     *    <li>release / exit → cancels everything</li>
     *  </ul>
     */
    private void wireStepButton(Button btn, int delta) {
        // One step fires immediately on press, a further step after 350 ms of holding, and then
        // one step every 60 ms until release.
        final Duration INITIAL_DELAY = Duration.millis(350);
        final Duration REPEAT_PERIOD = Duration.millis(60);

        final PauseTransition initialDelay = new PauseTransition(INITIAL_DELAY);
        final Timeline repeat = new Timeline(
                new KeyFrame(REPEAT_PERIOD, e -> adjustOffset(delta)));
        repeat.setCycleCount(Timeline.INDEFINITE);

        // Repeating starts only if the delay runs to completion; stopping the delay first prevents
        // the repeat from ever playing.
        initialDelay.setOnFinished(e -> repeat.play());

        btn.setOnMousePressed(e -> {
            adjustOffset(delta);
            // playFromStart restarts the delay on each press, so quick successive clicks each give
            // exactly one step.
            initialDelay.playFromStart();
        });

        final Runnable stop = () -> {
            initialDelay.stop();
            repeat.stop();
        };
        btn.setOnMouseReleased(e -> stop.run());
        // Leaving the button also stops stepping, so dragging off while held does not keep
        // changing the offset.
        btn.setOnMouseExited(e -> stop.run());
    }

    // ── piece factories ──────────────────────────────────────────────────

    private static TimeZoneComboBox zonePicker(ZoneId seed) {
        final TimeZoneComboBox cb = new TimeZoneComboBox(false);
        cb.valueProperty().set(seed);
        return cb;
    }

    /**
     * Localised source-type labels for the
     * {@link com.dradara.sdk.SourceType} enum; any other source
     * type falls back to its constant name.
     */
    public static final String SOURCE_VIDEO_KEY     = PANE_ID + ".sourceType.video";
    /**
     * translate yields plain strings fixed at construction. Instance initialisers run before the
     * constructor body, so these are already set when the constructor calls sourceTypeText even
     * though they are declared further down.
     */
    private final String       sourceVideoText     = translate(SOURCE_VIDEO_KEY);

    public static final String SOURCE_GPX_KEY       = PANE_ID + ".sourceType.gpx";
    private final String       sourceGpxText       = translate(SOURCE_GPX_KEY);

    public static final String SOURCE_TELEMIGER_KEY = PANE_ID + ".sourceType.telemiger";
    private final String       sourceTelemigerText = translate(SOURCE_TELEMIGER_KEY);

    public static final String SOURCE_IMAGE_KEY     = PANE_ID + ".sourceType.image";
    private final String       sourceImageText     = translate(SOURCE_IMAGE_KEY);

    public static final String SOURCE_FOLDER_KEY    = PANE_ID + ".sourceType.video";
    private final String       sourceFolderText    = translate(SOURCE_FOLDER_KEY);

    /**
     * A null source type shows as an empty label, and any constant without a mapped case shows its
     * enum name.
     */
    private String sourceTypeText(SourceType st) {
        if (st == null) return "";
        return switch (st) {
            case VIDEO     -> sourceVideoText;
            case GPX       -> sourceGpxText;
            case TELEMIGER -> sourceTelemigerText;
            case IMAGE     -> sourceImageText;
            case FOLDER    -> sourceFolderText;
            default        -> st.name();
        };
    }

    /**
     * Returns the single VBox built in the constructor; repeated calls do not rebuild it.
     */
    @Override
    public final VBox getPane() { return pane; }
}
