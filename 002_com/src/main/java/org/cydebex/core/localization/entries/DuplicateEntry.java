/*
 * Wraps another Entry and renders the wrapped entry's own line behind "# Duplicate! ", so the
 * duplicate line appears only in commented form.
 */
package org.cydebex.core.localization.entries;

public class DuplicateEntry extends AbstractEntry {

    private final Entry mEntry;

    public DuplicateEntry(Entry entry) {
        mEntry = entry;
    }

    public Entry getEntry() {
        return mEntry;
    }

    @Override
    public String toLine() {
        return "# Duplicate! " + getEntry().toLine();
    }
}
