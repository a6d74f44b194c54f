/*
 * Supplies property-sheet editors and caches one per item. An item that can create its own editor
 * is asked first. Otherwise a few types are matched to custom editors, and every other type goes
 * to the default ControlsFX factory. A type that none of these handle makes the lookup fail with
 * an exception.
 */
package com.dradara.desktop.property.editors;

import com.dradara.devicestate.TimeOffset;
import com.dradara.project.model.Source;
import com.dradara.desktop.datetime.TimeField;
import com.dradara.desktop.controls.LongField;
import com.dradara.desktop.controls.LongSpinner;
import com.dradara.desktop.controls.PropertyListPane;
import com.dradara.desktop.controls.TimeZoneComboBox;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cydebex.core.state.Duration;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPropertyEditorFactory extends DefaultPropertyEditorFactory {

    private final static Logger logger = LoggerFactory.getLogger(AppPropertyEditorFactory.class);

    /**
     * Maps each item to its editor, so asking again for the same item returns the same editor
     * instance.
     */
    private final Map<PropertySheet.Item, PropertyEditor<?>> editorCache = new ConcurrentHashMap<>();

    @Override
    public PropertyEditor<?> call(PropertySheet.Item item) {
        PropertyEditor<?> cachedEditor = editorCache.getOrDefault(item, null);
        if (cachedEditor != null) {
            return cachedEditor;
        }

        /* Из самого ListPane */
        if (item instanceof PropertyListPane.PropertyItem) {
            // A null result falls through to the type-based lookup below instead of being cached.
            PropertyEditor<?> ed = ((PropertyListPane.PropertyItem) item).createEditor();
            if (ed != null) {
                editorCache.put(item, ed);
                return ed;
            }
        }

        /* Расширение существующих редакторов */
        PropertyEditor<?> editor = null;
        final Class<?> type = item.getType();
        // Types are compared by exact class, so a subclass of a listed type is not matched here.
        if (type == LocalTime.class) {
            editor = createTimeEditor(item);
        } else if (type == TimeOffset.class) {
            // TimeOffset items are edited with a LongSpinner through LongEditor.
            editor = createLongEditor(item);
        } else if (type == ZoneId.class) {
            editor = createZoneIdEditor(item);
        } else if (type == Duration.class) {
            editor = createDurationEditor(item);
        } else if (type == Source.class) {
            // Source items throw IllegalArgumentException from unsupported(), so the default
            // factory is never tried for them.
            editor = unsupported();
        }

        if (editor == null) {
            editor = super.call(item);
        }

        // A missing editor is logged and thrown, and nothing is cached, so the next call repeats
        // the whole lookup.
        if (editor == null) {
            logger.error("Editor not found for '{}', {}", item.getName(), item.getType());
            throw new IllegalArgumentException("Editor not found for '" + item.getName() + "'");
        }

        editorCache.put(item, editor);
        return editor;
    }

    private static LongEditor createLongEditor(PropertySheet.Item item) {
        LongSpinner spinner = new LongSpinner();
        return new LongEditor(item, spinner);
    }

    private static DurationEditor createDurationEditor(PropertySheet.Item item) {
        LongField longField = new LongField();
        return new DurationEditor(item, longField);
    }

    private static TimeEditor createTimeEditor(PropertySheet.Item item) {
        TimeField field = new TimeField();
        return new TimeEditor(item, field);
    }

    private static ZoneIdEditor createZoneIdEditor(PropertySheet.Item item) {
        TimeZoneComboBox comboBox = new TimeZoneComboBox();
        return new ZoneIdEditor(item, comboBox);
    }

    private static PropertyEditor<?> unsupported() {
        throw new IllegalArgumentException();
    }

}
