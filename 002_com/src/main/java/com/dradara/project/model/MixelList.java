/*
 * A ModelList whose items and backing arrays are Mixel objects, created empty through Mixel's
 * no-argument constructor.
 */
package com.dradara.project.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

public class MixelList extends ModelList {

    public MixelList() {
    }

    /**
     * Private; passes the JDBC ResultSet unchanged to the ModelList constructor.
     */
    private MixelList(ResultSet set) throws SQLException {
        super(set);
    }

    private static Mixel createMixel() {
        return new Mixel();
    }

    private static Mixel[] createMixelArray(int length) {
        return new Mixel[length];
    }

    @Override
    protected Model[] createArray(int length) {
        return new Mixel[length];
    }

    @Override
    protected Model create() {
        return new Mixel();
    }
}
