/*
 * Edits which visible unit is selected by offering a tree combo box of layer items and storing the
 * choice in a shared selectedUnit property. The outer group supplies one inner value editor. Its
 * chooser shows only items backed by a source element with a positive source id, and labels each
 * with a localized video or track template filled in with the source's title from the project.
 * When the chooser's selection is cleared, the fallback MixelLayer built in the constructor
 * supplies the unit instead. Title and tooltip are localized lazily unless replaced through the
 * setters.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

import com.dradara.clip.ClipInfo;
import com.dradara.layer.VisibleUnit;
import com.dradara.project.Project;
import com.dradara.project.model.Source;
import com.dradara.desktop.controls.TreeComboBox;
import com.dradara.desktop.editor.field.figure.MixelLayer;
import com.dradara.desktop.editor.field.figure.MixelTitleKeys;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.layers2.SourceElement;

public final class MixelSelectorEditor extends ValueGroupEditor {

    public static final String MIXEL_SELECTOR_KEY = "Mixel.Selector";

    public static final String TITLE_KEY = "Mixel.Selector.title";

    /**
     * Loaded lazily on the first getTitle call; setTitle can replace it, and setting null makes
     * the next getTitle localize TITLE_KEY again.
     */
    private ReadOnlyStringProperty title;

    public static final String TOOLTIP_KEY = "Mixel.Selector.tooltip";

    /**
     * Follows the same lazy rule as title, using TOOLTIP_KEY.
     */
    private ReadOnlyStringProperty tooltip;

    public static final String VIDEO_KEY = "Mixel.Selector.video";

    /**
     * Unlike title and tooltip, these labels are localized when the editor is built, since field
     * initializers run before the constructor body; pathOf uses them as templates whose "{title}"
     * placeholder is replaced.
     */
    private final ReadOnlyStringProperty videoTitle = localizedProperty(VIDEO_KEY);

    public static final String TRACK_KEY = "Mixel.Selector.track";

    private final ReadOnlyStringProperty trackTitle = localizedProperty(TRACK_KEY);

    /**
     * Used only by pathOf to turn a source id into its Source.
     */
    private final Project project;

    private final ClipInfo filter;
    private final MixelLayer fallbackChooser;

    /**
     * Shared by the inner editor: the chooser listener and setRawValue write it, and getRawValue
     * reads it. It stays null until one of them sets it.
     */
    private final SimpleObjectProperty<VisibleUnit> selectedUnit =
            new SimpleObjectProperty<>();

    private final MixelSelectorValueEditor display;

    private MixelSelectorEditor(
            Project project,
            MixelTitleKeys titleKeys,
            ClipInfo filter
    ) {
        this.project = project;
        this.filter = filter;
        fallbackChooser = new MixelLayer(titleKeys, filter);
        // syncWithUnit() is called here so the fallback is ready before any selection event can reach it.
        fallbackChooser.syncWithUnit();
        display = new MixelSelectorValueEditor();
    }

    public final MixelSelectorValueEditor getDisplay() {
        return display;
    }

    public final ReadOnlyStringProperty getTitle() {
        if (title == null) {
            title = localizedProperty(TITLE_KEY);
        }
        return title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final ReadOnlyStringProperty getTooltip() {
        if (tooltip == null) {
            tooltip = localizedProperty(TOOLTIP_KEY);
        }
        return tooltip;
    }

    public final void setTooltip(ReadOnlyStringProperty tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                getDisplay()
        };
    }

    public class MixelSelectorValueEditor extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return MixelSelectorEditor.this.getTitle();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return MixelSelectorEditor.this.getTooltip();
        }

        private VisibleUnit notifyListener() {
            return selectedUnit.get();
        }

        private void setUnit(VisibleUnit unit) {
            selectedUnit.set(unit);
        }

        @Override
        protected final Node createEditor() {
            MixelSourceChooser chooser = new MixelSourceChooser();
            // Each new item is cast to UnitItem, so the tree must hold only UnitItem entries.
            chooser.getSelectionModel().selectedItemProperty().addListener((o, oldVal, newVal) -> {
                UnitItem item = (UnitItem) newVal;
                // When the selection is cleared, the fallback layer's unit is written, so
                // selectedUnit follows that layer rather than keeping the previous choice.
                if (item == null) {
                    item = fallbackChooser;
                }
                setUnit(item.getUnit());
            });

            return chooser;
        }

        @Override
        public MixelSourceChooser getEditor() {
            return (MixelSourceChooser) super.getEditor();
        }

        @Override
        public final void refresh() {
        }

        @Override
        protected final void setRawValue(Object value) {
            // Accepts only VisibleUnit values or null; any other object fails the cast.
            setUnit((VisibleUnit) value);
        }

        @Override
        protected final Object getRawValue() {
            return selectedUnit.get();
        }
    }

    class MixelSourceChooser extends TreeComboBox {

        public MixelSourceChooser() {
        }

        @Override
        protected final boolean isIncluded(UnitItem item) {
            // Example: an item whose source element holds id 7 is included; an id of 0, a negative
            // or null id, or a unit that is not a SourceElement gives 0 and excludes it.
            long sourceId = addRecursive(item);
            if (sourceId > 0) {
                return true;
            }
            return false;
        }

        /**
         * Returns the positive source id selected by the item's SourceElement unit, or 0 in every
         * other case, so callers test for "> 0".
         */
        private static long addRecursive(UnitItem item) {
            long sourceId = 0L;

            VisibleUnit unit = item.getUnit();
            if (unit instanceof SourceElement) {
                SourceElement mixel = (SourceElement) unit;
                Long id = mixel.getSourceSelector().get();
                if (id != null && id > 0L) {
                    sourceId = id;
                }
            }

            return sourceId;
        }

        @Override
        protected final String pathOf(UnitItem item) {
            long sourceId;
            if ((sourceId = addRecursive(item)) > 0) {
                // The project may not know the id; then the tree's default path is shown instead
                // of a template.
                Source source = project.getSourceById(sourceId);
                if (source == null) {
                    return super.pathOf(item);
                }

                // Example: with a video template "Video: {title}" and a source titled "Intro", the
                // label becomes "Video: Intro"; other sources use the track template the same way.
                if (source.isVideo()) {
                    return videoTitle.get().replace(
                            "{title}", source.getTitle()
                    );
                }
                return trackTitle.get().replace(
                        "{title}", source.getTitle()
                );
            }
            return super.pathOf(item);
        }
    }
}
