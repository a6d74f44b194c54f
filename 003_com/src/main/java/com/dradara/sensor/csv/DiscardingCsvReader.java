package com.dradara.sensor.csv;

import com.dradara.project.Project;
import com.dradara.sensor.TelemigerSource;
import com.dradara.sensor.cache.CsvTrackReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses every row only to check and count it, and discards the values, so
 * getDataLineReadCount reflects the whole file.
 */
public class DiscardingCsvReader extends CsvTrackReader {

    private static final Logger LOG = LoggerFactory.getLogger(DiscardingCsvReader.class);

    public DiscardingCsvReader(Project project, TelemigerSource source) {
        super(project, source);
    }

    /**
     * Rows are intentionally ignored.
     */
    @Override
    protected final void processRow(Object[] row) {
        // do nothing
    }
}
