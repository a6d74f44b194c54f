/*
 * Typed ModelList of Source rows with lookups by local id, by file identity and by relative path.
 * Because Source is abstract, both create hooks throw IllegalArgumentException instead of building
 * an item. getRoot and the two static list factories throw the same way.
 */
package com.dradara.project.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

public class SourceList extends ModelList<Source> {

    public SourceList() {
    }

    private SourceList(ResultSet set) throws SQLException {
        super(set);
    }

    private static Source createSource() {
        throw new IllegalArgumentException();
    }

    private static Source[] createSourceArray(int length) {
        return new Source[length];
    }

    @Override
    protected Source[] createArray(int length) {
        return new Source[length];
    }

    @Override
    protected Source create() {
        // Source is abstract, so no default item can be built; each call throws
        // IllegalArgumentException.
        throw new IllegalArgumentException();
    }

    /**
     * A null source gives null; otherwise the lookup goes through ModelList.getByLocalId with the
     * source's local id.
     */
    private Source findByLocalId(Source source) {
        if (source == null) {
            return null;
        }
        return (Source) getByLocalId(source.attrId().getLocalId());
    }

    /**
     * Linear scan that returns the first item for which isSameFile is true, or null; cost grows
     * with list size.
     */
    private Source findEqual(Source source) {
        for (Iterator iterator = this.iterator(); iterator.hasNext(); ) {
            Source item = (Source) iterator.next();
            if (item.isSameFile(source)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against each item's getRelativePath, so the path must use
     * File.separator and, for files, include the extension; first match or null.
     */
    private Source findByRelativePath(String path) {
        for (Iterator iterator = this.iterator(); iterator.hasNext(); ) {
            Source item = (Source) iterator.next();
            if (item.getRelativePath().equals(path)) {
                return item;
            }
        }
        return null;
    }

    public Source getRoot() {
        throw new IllegalArgumentException();
    }

    private static SourceList emptySourceList() {
        throw new IllegalArgumentException();
    }

    private static SourceList newSourceList() {
        throw new IllegalArgumentException();
    }

    /**
     * Copies the item references into a new ArrayList in iteration order; later adds to this list
     * don't show in it, but the Source objects themselves are shared.
     */
    private List<Source> toList() {
        List list = new ArrayList();
        for (Iterator iterator = this.iterator(); iterator.hasNext(); ) {
            Source item = (Source) iterator.next();
            list.add(item);
        }
        return list;
    }
}
