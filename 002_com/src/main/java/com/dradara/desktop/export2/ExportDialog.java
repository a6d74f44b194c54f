/*
 * Builds a modal JavaFX export dialog and returns the export job the user confirms, or null. The
 * job carries a time range, an optional layer, a video preset, codec and fps, and audio settings.
 * The controls are linked by listeners. Choosing a preset can switch the codec and rebuild the
 * codec options pane, and editing a pane field switches the preset to custom. The build runs in a
 * fixed order: create the controls, wire the listeners, restore saved choices for the scope, then
 * force audio off when playback speed is not 1. On OK, the result converter clamps the range,
 * resolves the custom presets, builds the job and writes the choices back to project settings
 * under keys suffixed by the scope.
 */
package com.dradara.desktop.export2;

import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.desktop.files2.ThreadUtils;
import com.dradara.layer.Layer;
import com.dradara.layer.Mixel;
import com.dradara.preview.LayerExportSettings;
import com.dradara.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Static-only holder: the private constructor blocks instances, and every entry point is a static
 * method.
 */
public final class ExportDialog
{
    private ExportDialog() {}

    /**
     * Drops the fraction from whole values, so 2.0 gives "2" and 0.75 gives "0.75". Infinity fails
     * the isInfinite test and NaN fails the equality test, so both fall through to String.valueOf.
     */
    private static String formatNumber(double v)
    {
        return v == Math.floor(v) && !Double.isInfinite(v)
                ? String.valueOf((long) v)
                : String.valueOf(v);
    }

    /**
     * The keys below are passed to ExportDialogs.localize to get the visible text; they are not
     * shown to the user as they stand.
     */
    public static final String ROOT_KEY = "ExportDialog";
    private static final String TITLE_KEY = "ExportDialog.title";
    private static final String RANGE_SECTION_KEY = "ExportDialog.section.range";
    private static final String VIDEO_SECTION_KEY = "ExportDialog.section.video";
    private static final String AUDIO_SECTION_KEY = "ExportDialog.section.audio";
    private static final String START_FIELD_KEY = "ExportDialog.field.start";
    private static final String END_FIELD_KEY = "ExportDialog.field.end";
    private static final String PRESET_FIELD_KEY = "ExportDialog.field.preset";
    private static final String CODEC_FIELD_KEY = "ExportDialog.field.codec";
    private static final String FPS_FIELD_KEY = "ExportDialog.field.fps";
    private static final String SPEED_FIELD_KEY = "ExportDialog.field.speed";
    private static final String CODEC_H264_KEY = "ExportDialog.codec.h264";
    private static final String CODEC_QTRLE_KEY = "ExportDialog.codec.qtrle";
    private static final String CODEC_PRORES_KEY = "ExportDialog.codec.prores";
    private static final String COMPAT_OK_KEY = "ExportDialog.compat.ok";
    private static final String COMPAT_FALLBACK_KEY = "ExportDialog.compat.fallback";
    private static final String COMPAT_NO_AUDIO_KEY = "ExportDialog.compat.noAudio";
    private static final String COMPAT_MULTIPLE_KEY = "ExportDialog.compat.multiple";
    private static final String COMPAT_VOLUME_KEY = "ExportDialog.compat.volume";
    private static final String LAYER_FIELD_KEY = "ExportDialog.field.layer";
    private static final String AUDIO_ENABLED_KEY = "ExportDialog.field.audioEnabled";
    private static final String COMPAT_SPEED_NO_AUDIO_KEY = "ExportDialog.compat.speedNoAudio";

    /**
     * Base names of project settings. Each is stored through scopedKey, so video and layer exports
     * keep separate values.
     */
    private static final String VIDEO_PRESET_ID_SETTING = "export_video_preset_id";
    private static final String VIDEO_CODEC_SETTING = "export_video_codec";
    private static final String VIDEO_CRF_SETTING = "export_video_crf";
    private static final String VIDEO_X264_PRESET_SETTING = "export_video_x264_preset";
    private static final String VIDEO_PIX_FMT_SETTING = "export_video_pix_fmt";
    private static final String AUDIO_PRESET_ID_SETTING = "export_audio_preset_id";
    
    /**
     * The enabled flag is saved whatever preset is chosen. The bitrate, sample-rate and channel
     * keys are written only for a custom audio preset.
     */
    private static final String AUDIO_ENABLED_SETTING = "export_audio_enabled";
    private static final String AUDIO_BITRATE_SETTING = "export_audio_bitrate";
    private static final String AUDIO_SAMPLE_RATE_SETTING = "export_audio_sample_rate";
    private static final String AUDIO_CHANNELS_SETTING = "export_audio_channels";



    /**
     * Uses the layer title when it is non-empty. Otherwise it builds "<indicator title or key>
     * #<first six uid chars>", and a uid shorter than six characters is used whole.
     */
    private static String layerLabel(Layer layer)
    {
        String title = layer.getTitle().get();
        if (title != null && !title.isEmpty()) return title;
        String uid = layer.getUid();
        String shortUid = uid.substring(0, Math.min(6, uid.length()));
        if (layer instanceof IndicatorNode in)
        {
            return in.getIndicator().getTitle() + " #" + shortUid;
        }
        return layer.getKey() + " #" + shortUid;
    }

    /**
     * Показывает диалог экспорта и возвращает настройки задания.
     * Возвращает null, если пользователь отменил.
     */
    private static ExportDialogs.ExportJob showExportDialog(Project project, Mixel root, ExportScope scope)
    {
        return showExportDialogForLayer(project, root, scope, null);
    }

    /**
     * Delegates the whole build-and-show to ThreadUtils.runAndWait and returns its value, which is
     * null on cancel.
     */
    public static ExportDialogs.ExportJob showExportDialogForLayer(Project project, Mixel root, ExportScope scope, String initialLayerUid)
    {
        return ThreadUtils.runAndWait(() -> buildAndShowDialog(project, root, scope, initialLayerUid));
    }

    /**
     * Video-scope entry: there is no layer picker, so no initial layer is passed.
     */
    public static ExportDialogs.ExportJob showVideoExportDialog(Project project, Mixel root)
    {
        return showExportDialogForLayer(project, root, ExportScope.VIDEO, null);
    }

    /**
     * Builds every control, wires them together, restores the saved choices and blocks in
     * showAndWait until the user closes the dialog.
     */
    private static ExportDialogs.ExportJob buildAndShowDialog(Project project, Mixel root, ExportScope scope, String initialLayerUid)
    {
        var player = root.getPlayer();
        // 1. Определяем границы видео
        long startTime = player.getPeriod().getStartTime();
        long duration = player.getPeriod().getDuration().get();
        double exportSpeed = player.getSpeed();
        // Treats the speed as 1 within a 1e-6 tolerance, so values like 1.0000001 still count as
        // full speed and keep audio allowed.
        boolean fullSpeed = Math.abs(exportSpeed - 1.0) < 1e-6;
        // Layer exports start at 5 fps. Video exports use the fps stored in project settings, and
        // layer render defaults may override it further down.
        double initialFps = (scope == ExportScope.LAYER) ? 5.0 : project.getSettings().getExportVideoFps();

        // 2. Диалог
        Dialog<ExportDialogs.ExportJob> dlg = new Dialog<>();
        dlg.setTitle(ExportDialogs.localize(TITLE_KEY));
        dlg.initOwner(MainWindow.getInstance().getStage());
        dlg.setHeaderText(null);
        dlg.setResizable(true);
        dlg.getDialogPane().setStyle("-fx-padding: 12px;");

        VBox content = new VBox(12);
        content.setPadding(new Insets(8, 18, 8, 18));
        content.setMinWidth(560);

        // Stays null for video scope. The code below and the result converter use this null to
        // tell the scopes apart.
        ComboBox<ExportDialogs.LayerItem> layerCombo = null;
        if (scope == ExportScope.LAYER)
        {
            List<ExportDialogs.LayerItem> layerItems = new ArrayList<>();
            int i = 0;
            // The item index is the position among the root's children. Untitled children get the
            // same fallback label that layerLabel builds.
            for (Layer child : root.getChilds())
            {
                String title = child.getTitle().get();
                if (title == null || title.isEmpty())
                {
                    String uid = child.getUid();
                    String shortUid = uid.substring(0, Math.min(6, uid.length()));
                    title = (child instanceof IndicatorNode in) ? in.getIndicator().getTitle() + " #" + shortUid
                                                                : child.getKey() + " #" + shortUid;
                }
                layerItems.add(new ExportDialogs.LayerItem(child.getKey(), title, child, i++));
            }
            // With no child layers there is nothing to export, so the dialog is never shown and
            // null is returned as if cancelled.
            if (layerItems.isEmpty()) return null;
            layerCombo = new ComboBox<>(FXCollections.observableArrayList(layerItems));
            // The combo is not editable, so only the display direction of the converter matters;
            // fromString just returns null.
            layerCombo.setConverter(new StringConverter<>()
            {
                @Override
                public final String toString(ExportDialogs.LayerItem li) 
                {
                    return li == null ? "" : li.getTitle();
                }

                @Override
                public final ExportDialogs.LayerItem fromString(String string) 
                {
                    return null;
                }
            });
            // Preselects the layer whose uid matches initialLayerUid. A null uid or one that
            // matches nothing falls back to the first item, so there is always a selection.
            if (initialLayerUid != null)
            {
                ExportDialogs.LayerItem selected = null;
                for (ExportDialogs.LayerItem item : layerItems)
                {
                    if (item.getLayer() != null && initialLayerUid.equals(item.getLayer().getUid()))
                    {
                        selected = item;
                        break;
                    }
                }
                if (selected != null) layerCombo.getSelectionModel().select(selected);
                else layerCombo.getSelectionModel().selectFirst();
            }
            else
            {
                layerCombo.getSelectionModel().selectFirst();
            }
            GridPane layerGrid = new GridPane();
            layerGrid.setHgap(10); layerGrid.setVgap(6);
            layerGrid.add(new Label(ExportDialogs.localize(LAYER_FIELD_KEY)), 0, 0);
            layerGrid.add(layerCombo, 1, 0);
            content.getChildren().add(layerGrid);
        }
        // Effectively final copy so the lambdas below can capture the combo, which was assigned
        // conditionally.
        final var layerComboRef = layerCombo;

        // --- Диапазон времени ---
        TextField startField = new TextField(formatTimecode(0));
        startField.setPrefColumnCount(8);
        TextField endField = new TextField(formatTimecode(duration));
        endField.setPrefColumnCount(8);

        GridPane rangeGrid = new GridPane();
        rangeGrid.setHgap(10); rangeGrid.setVgap(6);
        rangeGrid.add(new Label(ExportDialogs.localize(START_FIELD_KEY)), 0, 0);
        rangeGrid.add(startField, 1, 0);
        rangeGrid.add(new Label(ExportDialogs.localize(END_FIELD_KEY)), 2, 0);
        rangeGrid.add(endField, 3, 0);

        content.getChildren().addAll(sectionTitle(RANGE_SECTION_KEY), rangeGrid);

        // Layer scope starts on the custom preset with QTRLE. Video scope starts on MEDIUM with
        // H264.
        VideoPreset initialVideoPreset = scope == ExportScope.LAYER ? VideoPreset.CUSTOM : VideoPreset.MEDIUM;
        VideoPreset.VideoCodec initialCodec = scope == ExportScope.LAYER ? VideoPreset.VideoCodec.QTRLE : VideoPreset.VideoCodec.H264;

        // --- Видео: пресет + кодек + fps ---
        ComboBox<VideoPreset> presetCombo = new ComboBox<>(FXCollections.observableArrayList(VideoPreset.ALL));
        presetCombo.setConverter(new KeyConverter<>(VideoPreset::getDisplayKey));
        presetCombo.getSelectionModel().select(initialVideoPreset);

        ComboBox<VideoPreset.VideoCodec> codecCombo = new ComboBox<>(FXCollections.observableArrayList(VideoPreset.VideoCodec.values()));
        codecCombo.setConverter(new StringConverter<>()
        {
            @Override
            public final String toString(VideoPreset.VideoCodec codec)
            {
                if (codec == null) return "";
                // The switch has no default branch, so every VideoCodec constant must have a case
                // here and in refreshCodecPane.
                return switch (codec)
                {
                    case H264 -> ExportDialogs.localize(CODEC_H264_KEY);
                    case QTRLE -> ExportDialogs.localize(CODEC_QTRLE_KEY);
                    case PRORES -> ExportDialogs.localize(CODEC_PRORES_KEY);
                };
            }

            @Override
            public final VideoPreset.VideoCodec fromString(String string)
            {
                return null;
            }
        });
        codecCombo.getSelectionModel().select(initialCodec);

        // Range 0.1 to 60 fps in steps of 0.5. The field is editable, so typed values are also
        // accepted.
        Spinner<Double> fpsSpin = new Spinner<>(0.1, 60.0, initialFps, 0.5);
        fpsSpin.setEditable(true);
        fpsSpin.setPrefWidth(90);

        // In layer scope, each layer can carry its own render defaults, stored by layer name, for
        // fps and codec.
        if (scope == ExportScope.LAYER && layerComboRef != null)
        {
            var settings = project.getSettings();
            Runnable applyDefaultsForSelection = () ->
            {
                var selected = layerComboRef.getValue();
                if (selected == null || selected.getLayer() == null) return;
                // Missing defaults fall back to LayerExportSettings.DEFAULT. The codec is matched
                // by enum name ignoring case, and a string matching no constant leaves the codec
                // as it was.
                LayerExportSettings def = settings.getRenderDefaults(selected.getLayer().getName().get(), LayerExportSettings.DEFAULT);
                fpsSpin.getValueFactory().setValue((double) def.fps());
                for (VideoPreset.VideoCodec codec : VideoPreset.VideoCodec.values())
                {
                    if (codec.name().equalsIgnoreCase(def.codec()))
                    {
                        codecCombo.getSelectionModel().select(codec);
                        break;
                    }
                }
            };
            // This runs before the codec listener is registered, so it changes the selection
            // without building a pane. The pane is built once, at refreshCodecPane.run() below.
            applyDefaultsForSelection.run();
            // From now on, picking a different layer reloads that layer's fps and codec. A codec
            // change here also rebuilds the options pane through the codec listener.
            layerComboRef.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> applyDefaultsForSelection.run());
        }

        GridPane videoGrid = new GridPane();
        videoGrid.setHgap(10); videoGrid.setVgap(6);
        videoGrid.add(new Label(ExportDialogs.localize(PRESET_FIELD_KEY)), 0, 0);
        videoGrid.add(presetCombo, 1, 0);
        videoGrid.add(new Label(ExportDialogs.localize(CODEC_FIELD_KEY)), 2, 0);
        videoGrid.add(codecCombo, 3, 0);
        videoGrid.add(new Label(ExportDialogs.localize(FPS_FIELD_KEY)), 0, 1);
        videoGrid.add(fpsSpin, 1, 1);
        videoGrid.add(new Label(ExportDialogs.localize(SPEED_FIELD_KEY)), 2, 1);
        // Read-only display of the player speed, for example 2.0 shows "×2" and 0.75 shows
        // "×0.75".
        videoGrid.add(new Label("×" + formatNumber(exportSpeed)), 3, 1);

        StackPane codecPaneHost = new StackPane();
        // One-element array so the lambdas can replace the current codec pane; the result
        // converter reads the latest pane from it.
        CodecOptionsPane[] codecPaneHolder = new CodecOptionsPane[1];
        // Пока флаг поднят, правки полей панели не переключают пресет на пользовательский
        final boolean[] videoUpdating = { false };

        // Replaces the options pane with a fresh one for the selected codec and fills it from the
        // current preset, or from MEDIUM when none is selected.
        Runnable refreshCodecPane = () ->
        {
            var codec = codecCombo.getValue();
            var pane = switch (codec)
            {
                case H264 -> new H264OptionsPane();
                case QTRLE -> new QtRleOptionsPane();
                case PRORES -> new ProResOptionsPane();
            };
            var preset = presetCombo.getValue();
            pane.applyPreset(preset != null ? preset : VideoPreset.MEDIUM);
            // The handler is attached after the initial fill, so filling the pane cannot switch
            // the preset to custom.
            pane.setOnFieldChanged(() ->
            {
                if (videoUpdating[0]) return;
                if (presetCombo.getValue() != VideoPreset.CUSTOM)
                    presetCombo.getSelectionModel().select(VideoPreset.CUSTOM);
            });
            codecPaneHolder[0] = pane;
            codecPaneHost.getChildren().setAll(pane);
        };
        // Any codec change rebuilds the pane and discards field edits made under the previous
        // codec.
        codecCombo.valueProperty().addListener((o, ov, nv) -> refreshCodecPane.run());
        // Choosing custom leaves the pane fields as they are. Choosing a named preset either
        // changes the codec or refills the current pane.
        presetCombo.valueProperty().addListener((o, ov, nv) ->
        {
            if (nv == null || nv == VideoPreset.CUSTOM) return;
            // When the preset needs another codec, selecting that codec triggers refreshCodecPane.
            // That call reads the new preset value and fills the new pane, so there is nothing
            // left to do here.
            if (codecCombo.getValue() != nv.getCodec())
            {
                codecCombo.getSelectionModel().select(nv.getCodec());
                return;
            }
            var pane = codecPaneHolder[0];
            if (pane == null) return;
            // The guard stops the pane's field-change callback from flipping the preset to custom
            // while it is filled programmatically. The finally block clears the guard even if
            // applyPreset throws.
            videoUpdating[0] = true;
            try { pane.applyPreset(nv); }
            finally { videoUpdating[0] = false; }
        });
        // Builds the first pane for whatever codec the steps above left selected.
        refreshCodecPane.run();

        content.getChildren().addAll(sectionTitle(VIDEO_SECTION_KEY),
                                     videoGrid, codecPaneHost);

        // --- Аудио: пресет + панель настроек ---
        CheckBox audioEnabledCheck = new CheckBox(ExportDialogs.localize(AUDIO_ENABLED_KEY));
        // Audio starts off for layer exports and on for video exports; a saved setting or a speed
        // other than 1 can change this below.
        audioEnabledCheck.setSelected(scope != ExportScope.LAYER);
        ComboBox<AudioPreset> audioPresetCombo = new ComboBox<>(FXCollections.observableArrayList(AudioPreset.ALL));
        audioPresetCombo.setConverter(new KeyConverter<>(AudioPreset::getDisplayKey));
        audioPresetCombo.getSelectionModel().select(AudioPreset.COPY);

        GridPane audioPresetRow = new GridPane();
        audioPresetRow.setHgap(10); audioPresetRow.setVgap(6);
        audioPresetRow.add(new Label(ExportDialogs.localize(PRESET_FIELD_KEY)), 0, 0);
        audioPresetRow.add(audioPresetCombo, 1, 0);

        AudioSettingsPane audioPane = new AudioSettingsPane();
        // Fills the pane to match the preselected COPY preset, because the combo listener is not
        // yet registered.
        audioPane.applyPreset(AudioPreset.COPY);

        Runnable refreshAudioEnabled = () ->
        {
            boolean enabled = audioEnabledCheck.isSelected();
            audioPresetCombo.setDisable(!enabled);
            audioPane.setDisable(!enabled);
        };
        // Keeps the preset combo and the pane disabled whenever the checkbox is cleared.
        audioEnabledCheck.selectedProperty().addListener((obs, ov, nv) -> refreshAudioEnabled.run());
        // Applies the initial checkbox state, which the listener would not report because no
        // change has happened yet.
        refreshAudioEnabled.run();

        // Пока флаг поднят, правки полей панели не переключают пресет на пользовательский
        final boolean[] audioUpdating = { false };
        // Choosing custom re-applies the pane's own current values, so the user's edits stay. Any
        // other preset overwrites the fields.
        audioPresetCombo.valueProperty().addListener((o, ov, nv) ->
        {
            if (nv == null) return;
            audioUpdating[0] = true;
            try
            {
                if (nv == AudioPreset.CUSTOM) audioPane.applyPreset(audioPane.buildPreset());
                else audioPane.applyPreset(nv);
            }
            finally { audioUpdating[0] = false; }
        });
        // A manual edit while a named preset is shown switches the combo to custom. Selecting
        // custom then runs the listener above, which keeps the current values.
        audioPane.setOnFieldChanged(() ->
        {
            if (audioUpdating[0]) return;
            if (audioPresetCombo.getValue() != AudioPreset.CUSTOM)
                audioPresetCombo.getSelectionModel().select(AudioPreset.CUSTOM);
        });

        var compatLabel = new Label();
        compatLabel.setWrapText(true);
        compatLabel.getStyleClass().add("hint");
        var compatPane = new StackPane(compatLabel);
        // The compatibility hint is shown only for presets whose codec is COPY; for any other
        // codec it is hidden and takes no layout space.
        Runnable refreshCompat = () ->
        {
            var preset = audioPresetCombo.getValue();
            if (preset == null || preset.getCodec() != AudioPreset.Codec.COPY)
            {
                compatLabel.setVisible(false);
                compatLabel.setManaged(false);
                return;
            }
            // Recomputes the check each time the preset changes, from the current root.
            var result = CompatChecker.check(root);
            compatLabel.setVisible(true);
            compatLabel.setManaged(true);
            if (result.compatible)
            {
                compatLabel.setText(ExportDialogs.localize(COMPAT_OK_KEY));
                return;
            }
            // The reason text is appended to the fallback message. For example, a volume mismatch
            // with detail "0.5" adds "(volume=0.5)" after the localized volume text, and an
            // unlisted reason adds nothing.
            var details = switch (result.reason)
            {
                case NO_AUDIO_SOURCE -> ExportDialogs.localize(COMPAT_NO_AUDIO_KEY);
                case MULTIPLE_AUDIO_SOURCES -> ExportDialogs.localize(COMPAT_MULTIPLE_KEY)
                        + (result.detail != null ? " (" + result.detail + ")" : "");
                case VOLUME_NOT_UNITY -> ExportDialogs.localize(COMPAT_VOLUME_KEY)
                        + (result.detail != null ? " (volume=" + result.detail + ")" : "");
                default -> "";
            };
            compatLabel.setText(ExportDialogs.localize(COMPAT_FALLBACK_KEY) + details);
        };
        // A second listener on the same property, so the hint updates along with the pane refill.
        audioPresetCombo.valueProperty().addListener((o, ov, nv) -> refreshCompat.run());
        refreshCompat.run();

        // Предупреждение если скорость != 1.0
        Label speedAudioLabel = new Label(ExportDialogs.localize(COMPAT_SPEED_NO_AUDIO_KEY));
        speedAudioLabel.setWrapText(true);
        speedAudioLabel.getStyleClass().add("hint");
        // Shown, and given layout space, only when the speed is not 1, matching the audio
        // disabling applied further down.
        speedAudioLabel.setVisible(!fullSpeed);
        speedAudioLabel.setManaged(!fullSpeed);

        content.getChildren().addAll(sectionTitle(AUDIO_SECTION_KEY),
                                     audioEnabledCheck,
                                     speedAudioLabel,
                                     audioPresetRow,
                                     audioPane,
                                     compatPane);

        // Aliases of the same controls and scope, captured by the restore lambdas below.
        final var presetComboRef = presetCombo;
        final var codecPaneHolderRef = codecPaneHolder;
        final var codecComboRef = codecCombo;
        final var audioPresetComboRef = audioPresetCombo;
        final var audioPaneRef = audioPane;
        final ExportScope scopeRef = scope;

        var settings = project.getSettings();

        // Restores the last video preset for this scope. A saved named preset is selected, and its
        // codec listener can override the codec set by the layer defaults above.
        settings.findString(scopedKey(VIDEO_PRESET_ID_SETTING, scopeRef)).ifPresent(id ->
        {
            var preset = VideoPreset.fromId(id);
            // A saved custom preset is rebuilt from its stored fields, and each missing key falls
            // back to the literal default given here. The codec is selected first, so the pane is
            // rebuilt for it before the custom values are applied.
            if ("custom".equals(id))
            {
                var codecId = settings.findString(scopedKey(VIDEO_CODEC_SETTING, scopeRef)).orElse("H264");
                var codec = VideoPreset.VideoCodec.H264;
                // An unknown stored codec name makes valueOf throw, and the code then keeps H264.
                try { codec = VideoPreset.VideoCodec.valueOf(codecId); } catch (IllegalArgumentException ignored) {}
                codecComboRef.getSelectionModel().select(codec);
                var custom = new VideoPreset("custom", "ExportDialog.videoPreset.custom",
                codec,
                settings.findInt(scopedKey(VIDEO_CRF_SETTING, scopeRef)).orElse(23),
                settings.findString(scopedKey(VIDEO_X264_PRESET_SETTING, scopeRef)).orElse("medium"),
                settings.findString(scopedKey(VIDEO_PIX_FMT_SETTING, scopeRef)).orElse("yuv420p"));
                if (codecPaneHolderRef[0] != null) codecPaneHolderRef[0].applyPreset(custom);
                // Selecting custom leaves the pane alone, because the preset listener returns at
                // once for custom, so the restored values stay.
                presetComboRef.getSelectionModel().select(VideoPreset.CUSTOM);
            }
            else
            {
                presetComboRef.getSelectionModel().select(preset);
            }
        });
        // Restores the audio preset the same way. A custom preset is always rebuilt as AAC from
        // the stored bitrate, sample rate and channels.
        settings.findString(scopedKey(AUDIO_PRESET_ID_SETTING, scopeRef)).ifPresent(id ->
        {
            var preset = AudioPreset.fromId(id);
            if ("custom".equals(id))
            {
                audioPaneRef.applyPreset(new AudioPreset("custom", "ExportDialog.audioPreset.custom",
                AudioPreset.Codec.AAC,
                settings.findInt(scopedKey(AUDIO_BITRATE_SETTING, scopeRef)).orElse(192000),
                settings.findInt(scopedKey(AUDIO_SAMPLE_RATE_SETTING, scopeRef)).orElse(48000),
                settings.findInt(scopedKey(AUDIO_CHANNELS_SETTING, scopeRef)).orElse(2)));
                audioPresetComboRef.getSelectionModel().select(AudioPreset.CUSTOM);
            }
            else
            {
                audioPresetComboRef.getSelectionModel().select(preset);
            }
        });
        
        // The saved audio-enabled flag overrides the per-scope default set on the checkbox
        // earlier.
        settings.findBoolean(scopedKey(AUDIO_ENABLED_SETTING, scopeRef)).ifPresent(audioEnabledCheck::setSelected);
        
        // Audio is forced off and locked at any speed other than 1, whatever was saved.
        if (!fullSpeed)
        {
            audioEnabledCheck.setSelected(false);
            audioEnabledCheck.setDisable(true);
            // Called directly because the checkbox may already have been false, in which case the
            // listener would not fire.
            refreshAudioEnabled.run();
        }

        dlg.getDialogPane().setContent(content);
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Runs only when the dialog closes. Cancel yields null, and OK builds the job and also
        // persists the choices.
        dlg.setResultConverter(bt ->
        {
            if (bt != ButtonType.OK) return null;

            long start = parseTimecode(startField.getText());
            // Formatting drops milliseconds. An end left at the formatted duration keeps the exact
            // duration: with a duration of 90500 the text is "00:01:30", which would parse to
            // 90000.
            long end = endField.getText().equals(formatTimecode(duration)) ? duration : parseTimecode(endField.getText());
            // Clamping: an unparsable or negative start becomes 0, and an unparsable end or one
            // past the duration becomes the duration. With a duration of 90000 and "00:02:00"
            // typed, the end becomes 90000. A start at or after the end resets to 0.
            if (start < 0) start = 0;
            if (end < 0 || end > duration) end = duration;
            if (start >= end) start = 0;

            var videoPreset = presetCombo.getValue();
            // Custom takes its actual values from the live codec pane instead of the placeholder
            // CUSTOM constant.
            if (videoPreset == VideoPreset.CUSTOM && codecPaneHolder[0] != null)
            {
                videoPreset = codecPaneHolder[0].buildPreset();
            }

            var audioPreset = audioPresetCombo.getValue();
            // The same resolution applies for audio: custom becomes the pane's current values.
            if (audioPreset == AudioPreset.CUSTOM)
            {
                audioPreset = audioPane.buildPreset();
            }

            // COPY is kept only if the compatibility check still passes at confirm time; otherwise
            // the job gets AAC_MEDIUM.
            if (audioPreset != null && audioPreset.getCodec() == AudioPreset.Codec.COPY)
            {
                if (!CompatChecker.check(root).compatible)
                {
                    audioPreset = AudioPreset.AAC_MEDIUM;
                }
            }

            boolean audioEnabled = audioEnabledCheck.isSelected();

            double fps = fpsSpin.getValue();
            // Only H264 maps to the MP4 container codec; QTRLE and PRORES both map to MOV.
            ExportDialogs.ExportCodec codec = (codecCombo.getValue() == VideoPreset.VideoCodec.H264)
                    ? ExportDialogs.MP4_CODEC : ExportDialogs.MOV_CODEC;

            ExportDialogs.LayerItem selectedLayer = null;
            if (layerComboRef != null)
            {
                selectedLayer = layerComboRef.getValue();
                // In layer scope a missing selection yields null, the same result as cancel.
                if (selectedLayer == null) return null;
            }

            // Adds the period start back, turning the relative range into absolute player times.
            ExportDialogs.ExportJob job = new ExportDialogs.ExportJob(selectedLayer,
            startTime + start, startTime + end,
            codec, fps);
            job.setVideoPreset(videoPreset);
            job.setAudioPreset(audioPreset);
            job.setAudioEnabled(audioEnabled);

            var preset = videoPreset;
            var apreset = audioPreset;
            var enabled = audioEnabled;
            var scopeToSave = scope;
            var s = project.getSettings();
            // The settings are written only on OK, so a cancelled dialog leaves the last saved
            // choices unchanged.
            s.putString(scopedKey(VIDEO_PRESET_ID_SETTING, scopeToSave), preset.getId());
            // Detail keys are written only for custom; with a named preset the older custom values
            // stay stored but are not read back.
            if ("custom".equals(preset.getId()))
            {
                s.putString(scopedKey(VIDEO_CODEC_SETTING, scopeToSave), preset.getCodec().name());
                s.putInt(scopedKey(VIDEO_CRF_SETTING, scopeToSave), preset.getCrf());
                s.putString(scopedKey(VIDEO_X264_PRESET_SETTING, scopeToSave), preset.getX264Preset());
                s.putString(scopedKey(VIDEO_PIX_FMT_SETTING, scopeToSave), preset.getPixelFormat());
            }
            // Audio settings are saved even when audio is disabled, so the preset is restored the
            // next time.
            s.putString(scopedKey(AUDIO_PRESET_ID_SETTING, scopeToSave), apreset.getId());
            if ("custom".equals(apreset.getId()))
            {
                s.putInt(scopedKey(AUDIO_BITRATE_SETTING, scopeToSave), apreset.getBitrate());
                s.putInt(scopedKey(AUDIO_SAMPLE_RATE_SETTING, scopeToSave), apreset.getSampleRate());
                s.putInt(scopedKey(AUDIO_CHANNELS_SETTING, scopeToSave), apreset.getChannels());
            }
            s.putBoolean(scopedKey(AUDIO_ENABLED_SETTING, scopeToSave), enabled);
            
            // Layer exports also update that layer's render defaults. These are the defaults
            // applyDefaultsForSelection reads back the next time this layer is selected.
            if (scope == ExportScope.LAYER)
            {
                if (selectedLayer != null && selectedLayer.getLayer() != null)
                {
                    String layerName = selectedLayer.getLayer().getName().get();
                    VideoPreset.VideoCodec videoCodec = codecCombo.getValue();
                    // The flag is true only for the QTRLE and PRORES codecs.
                    boolean rect = videoCodec == VideoPreset.VideoCodec.QTRLE || videoCodec == VideoPreset.VideoCodec.PRORES;
                    // The width and height come from DEFAULT, and the fps is rounded, so 29.97 is
                    // stored as 30. A null codec falls back to the default codec name.
                    LayerExportSettings next = new LayerExportSettings(LayerExportSettings.DEFAULT.width(), LayerExportSettings.DEFAULT.height(), (int) Math.round(fps), videoCodec != null ? videoCodec.name() : LayerExportSettings.DEFAULT.codec(), rect);
                    project.getSettings().setRenderDefaults(layerName, next);
                }
            }

            return job;
        });

        // Blocks until the dialog closes, and returns null when it is closed without a job.
        return dlg.showAndWait().orElse(null);
    }

    /**
     * Each scope's suffix separates its saved settings, for example export_video_crf and
     * export_video_crf_layer.
     */
    public enum ExportScope
    {
        /**
         * The empty suffix leaves video-scope keys unchanged.
         */
        VIDEO(""),
        LAYER("_layer");

        public final String suffix;

        ExportScope(String suffix)
        {
            this.suffix = suffix;
        }
    }

    /**
     * Plain concatenation: a base key followed by the scope suffix.
     */
    private static String scopedKey(String baseKey, ExportScope scope)
    {
        return baseKey + scope.suffix;
    }

    /**
     * Restores video, then audio, then the enabled flag with the same rules as the inline restore
     * in buildAndShowDialog. For custom video, the codec must be selected before the pane holder
     * is used.
     */
    private static void loadPresetSettings(Project project,
                                           ExportScope scope,
                                           ComboBox<VideoPreset> presetCombo,
                                           ComboBox<VideoPreset.VideoCodec> codecCombo,
                                           CodecOptionsPane[] codecPaneHolder,
                                           ComboBox<AudioPreset> audioPresetCombo,
                                           AudioSettingsPane audioPane,
                                           CheckBox audioEnabledCheck)
    {
        var settings = project.getSettings();

        settings.findString(scopedKey(VIDEO_PRESET_ID_SETTING, scope)).ifPresent(id ->
        {
            VideoPreset preset = VideoPreset.fromId(id);
            if ("custom".equals(id))
            {
                String codecId = settings.findString(scopedKey(VIDEO_CODEC_SETTING, scope)).orElse("H264");
                VideoPreset.VideoCodec codec = VideoPreset.VideoCodec.H264;
                try { codec = VideoPreset.VideoCodec.valueOf(codecId); } catch (IllegalArgumentException ignored) {}
                codecCombo.getSelectionModel().select(codec);
                VideoPreset custom = new VideoPreset("custom", "ExportDialog.videoPreset.custom",
                    codec,
                    settings.findInt(scopedKey(VIDEO_CRF_SETTING, scope)).orElse(23),
                    settings.findString(scopedKey(VIDEO_X264_PRESET_SETTING, scope)).orElse("medium"),
                    settings.findString(scopedKey(VIDEO_PIX_FMT_SETTING, scope)).orElse("yuv420p"));
                if (codecPaneHolder[0] != null) codecPaneHolder[0].applyPreset(custom);
                presetCombo.getSelectionModel().select(VideoPreset.CUSTOM);
            }
            else
            {
                presetCombo.getSelectionModel().select(preset);
            }
        });
        settings.findString(scopedKey(AUDIO_PRESET_ID_SETTING, scope)).ifPresent(id ->
        {
            AudioPreset preset = AudioPreset.fromId(id);
            if ("custom".equals(id))
            {
                audioPane.applyPreset(new AudioPreset("custom", "ExportDialog.audioPreset.custom",
                    AudioPreset.Codec.AAC,
                    settings.findInt(scopedKey(AUDIO_BITRATE_SETTING, scope)).orElse(192000),
                    settings.findInt(scopedKey(AUDIO_SAMPLE_RATE_SETTING, scope)).orElse(48000),
                    settings.findInt(scopedKey(AUDIO_CHANNELS_SETTING, scope)).orElse(2)));
                audioPresetCombo.getSelectionModel().select(AudioPreset.CUSTOM);
            }
            else
            {
                audioPresetCombo.getSelectionModel().select(preset);
            }
        });
        settings.findBoolean(scopedKey(AUDIO_ENABLED_SETTING, scope)).ifPresent(audioEnabledCheck::setSelected);
    }

    /**
     * Writes the preset ids and the enabled flag. The custom detail keys are written only when an
     * id is "custom", so presets with that id must support every getter used here.
     */
    private static void savePresetSettings(Project project,
                                           ExportScope scope,
                                           VideoPreset videoPreset,
                                           AudioPreset audioPreset,
                                           boolean audioEnabled)
    {
        var settings = project.getSettings();
        settings.putString(scopedKey(VIDEO_PRESET_ID_SETTING, scope), videoPreset.getId());
        if ("custom".equals(videoPreset.getId()))
        {
            settings.putString(scopedKey(VIDEO_CODEC_SETTING, scope), videoPreset.getCodec().name());
            settings.putInt(scopedKey(VIDEO_CRF_SETTING, scope), videoPreset.getCrf());
            settings.putString(scopedKey(VIDEO_X264_PRESET_SETTING, scope), videoPreset.getX264Preset());
            settings.putString(scopedKey(VIDEO_PIX_FMT_SETTING, scope), videoPreset.getPixelFormat());
        }
        settings.putString(scopedKey(AUDIO_PRESET_ID_SETTING, scope), audioPreset.getId());
        if ("custom".equals(audioPreset.getId()))
        {
            settings.putInt(scopedKey(AUDIO_BITRATE_SETTING, scope), audioPreset.getBitrate());
            settings.putInt(scopedKey(AUDIO_SAMPLE_RATE_SETTING, scope), audioPreset.getSampleRate());
            settings.putInt(scopedKey(AUDIO_CHANNELS_SETTING, scope), audioPreset.getChannels());
        }
        settings.putBoolean(scopedKey(AUDIO_ENABLED_SETTING, scope), audioEnabled);
    }

    /**
     * Localized label with the section-title style class for the dialog's headings.
     */
    private static Label sectionTitle(String key)
    {
        Label label = new Label(ExportDialogs.localize(key));
        label.getStyleClass().add("section-title");
        return label;
    }

    /**
     * Truncates to whole seconds. For example, 3725400 ms gives s=3725, h=1, m=2, sec=5, so the
     * text is "01:02:05". Hours are not capped at 24.
     */
    private static String formatTimecode(long millis)
    {
        long s = millis / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return String.format("%02d:%02d:%02d", h, m, sec);
    }

    /**
     * Inverse of formatTimecode: "01:02:05" gives (3600+120+5)*1000 = 3725000. The result is
     * always a whole number of seconds.
     */
    private static long parseTimecode(String text)
    {
        String[] parts = text.split(":");
        // Any text without exactly three parts, such as "1:30", returns -1, and the caller treats
        // -1 as invalid.
        if (parts.length != 3) return -1;
        try
        {
            long h = Long.parseLong(parts[0]);
            long m = Long.parseLong(parts[1]);
            long s = Long.parseLong(parts[2]);
            // No range checks are made, so "00:90:00" is accepted as 90 minutes. A non-numeric
            // part, including an empty one from "::", returns -1 instead.
            return (h * 3600 + m * 60 + s) * 1000;
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }

    /**
     * Shows items through a localized display key taken from the given function, and shows null as
     * an empty string.
     */
    private static final class KeyConverter<T> extends StringConverter<T>
    {
        private final Function<T, String> keyFunction;

        KeyConverter(Function<T, String> keyFunction)
        {
            this.keyFunction = keyFunction;
        }

        @Override
        public final String toString(T t)
        {
            return t == null ? "" : ExportDialogs.localize(keyFunction.apply(t));
        }

        @Override
        public final T fromString(String s) 
        { 
            // The combos using this converter are not editable, so text is never converted back
            // into an item.
            return null; 
        }
    }
}
