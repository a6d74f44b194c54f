package com.dradara.desktop.dbeditor.row;

import com.dradara.project.model.Mixel;
import com.dradara.sensor.SourceNode;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.mixel.MixelTemplateFactory;
import com.dradara.desktop.app.BasePage;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preview column for a DB sensor row.
 *
 * <p>A top bar with a <b>Save</b> button, an auto-save checkbox and a
 * <b>Copy from main</b> button, above a center slot for the mixel
 * player. Copy from main re-pulls the main mixel JSON into the editor
 * after a confirmation prompt.
 *
 * <p>Save starts disabled; after {@link #bindControls} it is enabled
 * while the supplied {@link ReadOnlyBooleanProperty} is true.
 */
public final class DbSensorRowPreview {

    private static final Logger LOG = LoggerFactory.getLogger(DbSensorRowPreview.class);

    // ── Localisation keys ──

    /** Copy-from-main button label. */
    public static final String COPY_MAIN_KEY       = "DbSensorRow.preview.copyMain";
    private static final String PRIVATE_COPY_MAIN_KEY       = "DbSensorRow.preview.copyMain";

    /** Confirmation dialog title shown before overwriting the editor JSON. */
    public static final String COPY_MAIN_TITLE_KEY = "DbSensorRow.preview.copyMain.title";
    private static final String PRIVATE_COPY_MAIN_TITLE_KEY = "DbSensorRow.preview.copyMain.title";

    /** Confirmation dialog body. */
    public static final String COPY_MAIN_BODY_KEY  = "DbSensorRow.preview.copyMain.body";
    private static final String PRIVATE_COPY_MAIN_BODY_KEY  = "DbSensorRow.preview.copyMain.body";

    /** Save button label. */
    public static final String SAVE_KEY            = "DbSensorRow.preview.save";
    private static final String PRIVATE_SAVE_KEY            = "DbSensorRow.preview.save";

    /** Auto-save checkbox label. */
    public static final String AUTO_SAVE_KEY       = "DbSensorRow.preview.autoSave";
    private static final String PRIVATE_AUTO_SAVE_KEY       = "DbSensorRow.preview.autoSave";

    /** Auto-save checkbox tooltip. */
    public static final String AUTO_SAVE_TOOLTIP_KEY = "DbSensorRow.preview.autoSave.tooltip";
    private static final String PRIVATE_AUTO_SAVE_TOOLTIP_KEY = "DbSensorRow.preview.autoSave.tooltip";

    private final BorderPane root = new BorderPane();
    private final Button saveButton   = new Button();
    private final CheckBox autoSaveBox = new CheckBox();
    private final Button copyMainButton = new Button();

    private final SourceNode mixel;
    private final SourceNodeGroup editor;

    public DbSensorRowPreview(SourceNode mixel, SourceNodeGroup editor) {
        this.mixel  = mixel;
        this.editor = editor;

        saveButton.setText(localize(SAVE_KEY));
        saveButton.getStyleClass().add("dbe-preview-save");
        saveButton.setDisable(true);

        autoSaveBox.setText(localize(AUTO_SAVE_KEY));
        autoSaveBox.getStyleClass().add("dbe-preview-autosave");
        autoSaveBox.setTooltip(new Tooltip(localize(AUTO_SAVE_TOOLTIP_KEY)));

        copyMainButton.setText(localize(COPY_MAIN_KEY));
        copyMainButton.getStyleClass().add("dbe-preview-copy");
        copyMainButton.setOnAction(ev -> confirmAndCopyMain());

        // 8 px between the controls; right alignment keeps the three controls grouped at the right
        // edge of the top bar.
        HBox top = new HBox(8, saveButton, autoSaveBox, copyMainButton);
        top.setPadding(new Insets(6, 8, 6, 8));
        top.setAlignment(Pos.CENTER_RIGHT);
        root.setTop(top);
    }

    /**
     * Wire the row-level predicate and the persistence callback. The
     * Save button is enabled only while {@code valid} is true. The
     * auto-save checkbox is bound bidirectionally to {@code autoSave}.
     *
     * @param valid    Save is enabled while this is true
     * @param onSave   invoked when the user clicks Save; may be null
     * @param autoSave checkbox state — caller-owned, view reads/writes through it
     */
    public final void bindControls(ReadOnlyBooleanProperty valid,
                                   Runnable onSave,
                                   BooleanProperty autoSave) {
        // Binding replaces the setDisable(true) from the constructor; before this call Save stays
        // disabled, and a bound disable property cannot be set directly afterwards.
        saveButton.disableProperty().bind(valid.not());
        // The null check runs on every click, so a null onSave leaves an enabled Save button that
        // does nothing.
        saveButton.setOnAction(ev -> { if (onSave != null) onSave.run(); });
        // Bidirectional: the checkbox takes the current value of autoSave, and later changes flow
        // both ways; calling this twice adds a second binding rather than replacing the first.
        autoSaveBox.selectedProperty().bindBidirectional(autoSave);
    }

    public final Node getView() { return root; }

    /**
     * Puts the mixel player view into the center slot. Pass
     * {@code null} to clear it.
     */
    public final void setMixelPlayer(Node playerView) {
        root.setCenter(playerView);
    }

    // ── Copy from main mixel ──

    private void confirmAndCopyMain() {
        Alert confirm = DialogStyler.style(new Alert(Alert.AlertType.CONFIRMATION));
        confirm.setTitle(localize(COPY_MAIN_TITLE_KEY));
        confirm.setHeaderText(localize(COPY_MAIN_TITLE_KEY));
        confirm.setContentText(localize(COPY_MAIN_BODY_KEY));
        confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.CANCEL);

        // Closing the dialog without a choice gives an empty Optional and is treated like Cancel.
        if (confirm.showAndWait().filter(b -> b == ButtonType.YES).isEmpty()) return;

        try {
            // The editor is cleared before the main mixel is fetched, so if the lookup or JSON
            // parsing throws, the editor is left empty and the failure is only logged.
            editor.reset();

            Mixel main = BasePage.getDradara().getProject().getMixelModelDb().findByType(mixel, "source");
            JSONObject json = null;
            if (main != null) {
                String data = main.getDataAttr().get();
                // An empty or null data string counts as no stored mixel, the same as a missing
                // Mixel, and takes the template branch below.
                if (data != null && !data.isEmpty()) json = new JSONObject(data);
            }
            if (json != null) {
                editor.fromJSON(json);
            } else {
                // No stored main mixel: fall back to the template.
                MixelTemplateFactory.reportMissingTemplate(editor, mixel);
            }
        } catch (Exception ex) {
            LOG.error("Failed to copy main mixel: {}", ex.getMessage(), ex);
        }
    }

    /**
     * Same steps as confirmAndCopyMain without the confirmation prompt.
     */
    private void copyMainMixel() {
        try {
            editor.reset();

            Mixel main = BasePage.getDradara().getProject().getMixelModelDb().findByType(mixel, "source");
            JSONObject json = null;
            if (main != null) {
                String data = main.getDataAttr().get();
                if (data != null && !data.isEmpty()) json = new JSONObject(data);
            }
            if (json != null) {
                editor.fromJSON(json);
            } else {
                MixelTemplateFactory.reportMissingTemplate(editor, mixel);
            }
        } catch (Exception ex) {
            LOG.error("Failed to copy main mixel: {}", ex.getMessage(), ex);
        }
    }

    /**
     * Looked up once at construction time, so a locale change later does not relabel these
     * controls.
     */
    private static String localize(String key) { return BasePage.getDradara().getLocalized().getString(key); }
}
