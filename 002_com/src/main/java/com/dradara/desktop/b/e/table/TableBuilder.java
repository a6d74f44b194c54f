/*
 * Turns a SensorTable into a non-editable JavaFX TableView with the "dbe-table" style class,
 * adding one view column per column definition in the table's order, each created with the table's
 * name; no rows are set here.
 */
package com.dradara.desktop.b.e.table;

import com.dradara.sensor.Sensor;
import com.dradara.desktop.converter.DbColumnDef;
import com.dradara.sdk.data.SensorAtom;

import javafx.scene.control.TableView;

public final class TableBuilder {

    private TableBuilder() {}

    private static <S extends Sensor, ATOM extends SensorAtom> TableView<ATOM> buildTable(SensorTable<S, ATOM> sensorTable) {
        TableView<ATOM> table = new TableView<>();
        table.setEditable(false);
        table.getStyleClass().add("dbe-table");
        String tableName = sensorTable.getName();
        for (DbColumnDef<ATOM, ?, ?> col : sensorTable.getColumns()) {
            table.getColumns().add(col.createColumn(tableName));
        }
        return table;
    }

}
