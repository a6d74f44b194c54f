/*
 * Typed ModelList of Sensor models. Elements have to be added from outside, because create()
 * throws; the private helpers look up an element by local id or copy the contents into a plain
 * list.
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cydebex.core.model.ModelList;

public final class AtomList extends ModelList<Sensor> {

    public AtomList() {
    }

    private AtomList(ResultSet rs) throws SQLException {
        super(rs);
    }

    /**
     * A null source gives null; otherwise the lookup uses the source's local id, so the match can
     * be a different instance.
     */
    private Sensor findLocal(Sensor source) {
        if (source == null) {
            return null;
        }
        return (Sensor)getByLocalId(source.attrId().getLocalId());
    }

    @Override
    protected Sensor[] createArray(int size) {
        return new Sensor[size];
    }

    @Override
    protected Sensor create() {
        // Always throws, so the base list cannot build new Sensor elements by itself.
        throw new IllegalArgumentException();
    }

    /**
     * The copy keeps the list's iteration order, and later changes to this list do not affect it.
     */
    private List<Sensor> getItems() {
        final List<Sensor> list = new ArrayList<>();
        Iterator iterator = this.iterator();
        while (iterator.hasNext()) {
            list.add((Sensor)iterator.next());
        }
        return list;

    }
}
