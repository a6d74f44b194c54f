/*
 * Builds one display-only form row for a single column of the selected record: a localized name
 * label, a disabled text field and, for codecs with units, a unit label. setAtom reads the raw
 * value through the column's getter and formats it with the codec. The unit comes from table
 * preferences under the row's column key, falling back to the codec's default for the current unit
 * settings.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.app.BasePage;
import com.dradara.desktop.dbeditor.ContextHolder;
import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;
import com.dradara.desktop.dbeditor.TablePreferences;
import com.dradara.units.Units;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public final class ColumnFormRow<ATOM, RAW, UNIT extends Enum<UNIT>> {

    private final DbColumnDef<ATOM, RAW, UNIT> column;
    private final String columnKey;
    private final HBox row;
    private final Label nameLabel;
    private final TextField valueField;
    private final Label unitLabel;

    public ColumnFormRow(DbColumnDef<ATOM, RAW, UNIT> column, String columnKey) {
        this.column = column;
        // columnKey plays the role of the table id in DbColumnDef. Given the same id as a table,
        // this row reads the unit that table's header combo saved for the codec's key.
        this.columnKey = columnKey;

        this.row = new HBox(8);
        this.row.getStyleClass().add("dbe-form-row");
        this.row.setAlignment(Pos.CENTER_LEFT);

        this.nameLabel = new Label(localize(column.getCodec().getLabel()));
        this.nameLabel.setMinWidth(160);
        this.nameLabel.getStyleClass().add("dbe-form-label");

        this.valueField = new TextField();
        // The field is both non-editable and disabled, so the row never parses user input.
        this.valueField.setEditable(false);
        this.valueField.setDisable(true);
        this.valueField.getStyleClass().add("dbe-form-value");
        HBox.setHgrow(this.valueField, Priority.ALWAYS);

        this.unitLabel = new Label();
        this.unitLabel.setMinWidth(56);
        this.unitLabel.getStyleClass().add("dbe-form-unit");

        // unitLabel is always created but attached only for codecs with units; setAtom also skips
        // its text in that case.
        this.row.getChildren().addAll(this.nameLabel, this.valueField);
        if (column.getCodec().hasUnits()) {
            this.row.getChildren().add(this.unitLabel);
        }
    }

    public Node getRow() { return row; }

    public void setAtom(ATOM atom) {
        // A null record clears both the value and the unit text.
        if (atom == null) {
            valueField.setText("");
            unitLabel.setText("");
            return;
        }
        // The unit is looked up on every call, so the next setAtom shows a unit newly chosen
        // elsewhere.
        UNIT unit = currentUnit();
        RAW value = column.getter().apply(atom);
        // The column context is fetched from the ContextHolder instance on each call, not stored
        // in the row.
        ColumnContext ctx = ContextHolder.get().getContext();
        valueField.setText(column.getCodec().format(value, unit, ctx));
        if (column.getCodec().hasUnits()) {
            unitLabel.setText(column.getCodec().unitSymbol(unit));
        }
    }

    private UNIT currentUnit() {
        // A unitless codec gets null here, and its format ignores the unit.
        if (!column.getCodec().hasUnits()) return null;
        var codec = column.getCodec();
        var s = Units.settings();
        UNIT defUnit = codec.defaultUnit(s);
        return TablePreferences.get()
                .getUnit(columnKey, codec.getKey(), codec.getUnitClass(), defUnit);
    }

    private static String localize(String key) {
        // The label text is resolved once in the constructor, so this class does not update it
        // later.
        return BasePage.getDradara().getLocalized().getString(key);
    }
}
