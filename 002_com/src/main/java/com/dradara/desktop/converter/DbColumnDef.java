/*
 * Binds a codec to a getter and an optional setter on a record type and builds the JavaFX table
 * column. createColumn takes cell values from the getter and renders each cell through the codec,
 * using the unit saved in table preferences. It also restores and saves the column width. The
 * header holds a localized name and, for codecs with units, a combo. The combo saves its choice
 * under the same table id and codec key that the cells read.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dbeditor.ContextHolder;
import com.dradara.desktop.dbeditor.TablePreferences;
import com.dradara.units.Units;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

public final class DbColumnDef<ATOM, RAW, UNIT extends Enum<UNIT>> {

    private final UnitCodec<RAW, UNIT> codec;
    private final Function<ATOM, RAW> valueGetter;
    private final BiConsumer<ATOM, RAW> valueSetter;

    public DbColumnDef(UnitCodec<RAW, UNIT> codec,
                       Function<ATOM, RAW> valueGetter,
                       BiConsumer<ATOM, RAW> valueSetter) {
        this.codec = codec;
        this.valueGetter = valueGetter;
        this.valueSetter = valueSetter;
    }

    public UnitCodec<RAW, UNIT> getCodec() { return codec; }
    public Function<ATOM, RAW> getter() { return valueGetter; }
    private boolean isReadOnly() { return valueSetter == null; }

    public TableColumn<ATOM, RAW> createColumn(String tableId) {
        var col = new TableColumn<ATOM, RAW>();
        col.setGraphic(buildHeader(tableId));
        // The getter runs when the table asks for a cell value. The wrapper holds that result as a
        // read-only property.
        col.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(valueGetter.apply(f.getValue())));
        col.setCellFactory(tc -> new TableCell<>() {
            @Override protected void updateItem(RAW value, boolean empty) {
                super.updateItem(value, empty);
                // Empty rows and null values show no text, so the codec's format never gets null
                // here.
                if (empty || value == null) {
                    setText(null);
                } else {
                    // The unit is read on every update, so cells use whatever unit the header
                    // combo last saved when they next redraw.
                    UNIT unit = currentUnit(tableId);
                    setText(codec.format(value, unit, ContextHolder.get().getContext()));
                }
            }
        });
        // The current preferred width is the fallback. Only a positive saved width is applied, so
        // 0 keeps the column's default.
        double saved = TablePreferences.get().getWidth(tableId, codec.getKey(), col.getPrefWidth());
        if (saved > 0) col.setPrefWidth(saved);
        // Each width change is written back, so the saved width tracks user resizing as well as
        // layout changes.
        col.widthProperty().addListener((obs, old, val) ->
                TablePreferences.get().putWidth(tableId, codec.getKey(), val.doubleValue()));
        col.getStyleClass().add("dbe-table-column");
        return col;
    }

    private Node buildHeader(String tableId) {
        var hbox = new HBox(6);
        hbox.getStyleClass().add("dbe-column-header");
        var nameLabel = new Label(localize(codec.getLabel()));
        nameLabel.getStyleClass().add("dbe-column-name");
        hbox.getChildren().add(nameLabel);
        if (codec.hasUnits()) {
            hbox.getChildren().add(buildUnitCombo(tableId));
        }
        return hbox;
    }

    private ComboBox<UNIT> buildUnitCombo(String tableId) {
        var combo = new ComboBox<UNIT>();
        combo.getStyleClass().add("dbe-unit-combo");
        combo.getItems().setAll(codec.getUnits());
        // The initial value is set before the listener below is added, so loading the saved unit
        // does not write it back.
        combo.setValue(currentUnit(tableId));
        combo.setConverter(new StringConverter<>() {
            @Override public String toString(UNIT u) { return formatUnit(u); }
            // Only display conversion is needed, because the combo is not made editable.
            @Override public UNIT fromString(String s) { return null; }
            private String formatUnit(UNIT u) {
                return codec.unitSymbol(u);
            }
        });
        // remember the chosen unit per table and column
        combo.valueProperty().addListener((obs, old, val) -> {
            // A null value is ignored, so clearing the combo keeps the last saved unit.
            if (val != null)
                TablePreferences.get().putUnit(tableId, codec.getKey(), val);
        });
        return combo;
    }

    /**
     * Uses the same lookup as ColumnFormRow, so a table and a form row with the same id and codec
     * key agree on the unit.
     */
    UNIT currentUnit(String tableId) {
        if (!codec.hasUnits()) return null;
        var s = Units.settings();
        UNIT defUnit = codec.defaultUnit(s);
        return TablePreferences.get().getUnit(tableId, codec.getKey(), codec.getUnitClass(), defUnit);
    }

    private static String localize(String key) {
        // Labels are resolved through the MainWindow instance when the header is built.
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}
