package com.dradara.desktop.dbeditor.row;

import com.dradara.desktop.converter.ColumnFormRow;
import com.dradara.desktop.converter.DbColumnDef;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.SensorAtom;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * Form container for a single {@link com.dradara.sdk.data.SensorAtom} row.
 *
 * <p>Builds one {@link ColumnFormRow} per column defined by the
 * {@link SensorTable} registered for the sensor type.
 *
 * <p>The container ({@code VBox}) has CSS class {@code dbe-form}
 * and {@code padding 12}.
 *
 * <p>{@code setAtom(atom)} fans out to all {@code ColumnFormRow} instances.
 * Called by {@link DbSensorRowEditor#onRefresh} when a new row is loaded
 * or when a session changes.
 */
public final class SensorAtomForm {

    private final String sensorTypeKey;
    private final VBox container;
    private final List<ColumnFormRow<?, ?, ?>> rows;

    public SensorAtomForm(String sensorType) {
        this.sensorTypeKey = sensorType;
        this.container = new VBox(4);
        this.rows = new ArrayList<>();

        container.getStyleClass().add("dbe-form");
        container.setPadding(new Insets(12));

        SensorTable<?, ?> table = SensorRegistry.find(sensorType);
        // An unknown sensor type gives an empty form, and setAtom then does nothing.
        if (table == null) {
            return;
        }

        // Build one ColumnFormRow per column def
        for (DbColumnDef<?, ?, ?> colDef : table.getColumns()) {
            // The column def's generic types cannot be matched from a wildcard, so the row is
            // built raw.
            @SuppressWarnings({"rawtypes", "unchecked"})
            ColumnFormRow<?, ?, ?> row = new ColumnFormRow(colDef, sensorType);
            rows.add(row);
            // Rows appear in the order getColumns returns, and rows and children stay
            // index-aligned.
            container.getChildren().add(row.getRow());
        }
    }

    /** The root VBox to insert into a layout. */
    public Node getNode() {
        return container;
    }

    /**
     * Fills all form fields from the given atom.
     *
     * <p>Fans out {@code setAtom(atom)} to every {@link ColumnFormRow}.
     * DbSensorRowEditor calls it via {@code Platform.runLater()}.
     *
     * @param atom atom to display
     */
    public void setAtom(SensorAtom atom) {
        for (ColumnFormRow<?, ?, ?> row : rows) {
            // Every row gets the same atom, so the whole form always shows a single row.
            ((ColumnFormRow) row).setAtom(atom);
        }
    }

    public String getSensorTypeKey() {
        return sensorTypeKey;
    }
}
