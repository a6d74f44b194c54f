package com.dradara.sensor.csv;

import com.dradara.project.Project;
import com.dradara.project.model.TelemigerSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses every row only to check and count it, and discards the values, so getRowCount reflects
 * the whole file.
 */
public class DiscardingCsvReader extends CsvLogReader {

    private static final Logger LOG = LoggerFactory.getLogger(DiscardingCsvReader.class);

    public DiscardingCsvReader(Project project, TelemigerSource source) {
        super(project, source);
    }

    /**
     * Rows are intentionally ignored.
     */
    @Override
    protected final void onRow(Object[] row) {
        // do nothing
    }
}
