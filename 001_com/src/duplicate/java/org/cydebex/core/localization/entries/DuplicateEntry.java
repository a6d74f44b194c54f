/*
 * Wraps another Entry and renders it commented out, as "# Duplicate! " followed by that entry's
 * own line.
 */
package org.cydebex.core.localization.entries;

public class DuplicateEntry extends AbstractEntry {

    private final Entry entry;

    public DuplicateEntry(Entry entry) {
        this.entry = entry;
    }

    public Entry getEntry() {
        return entry;
    }

    @Override
    public String toLine() {
        return "# Duplicate! " + getEntry().toLine();
    }

}
