/*
 * Model stored under the name dbVersion, pairing a string application id with an integer version.
 * Each accessor looks its attribute up by key and casts it to the concrete type.
 */
package org.cydebex.core.models;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;
import org.cydebex.core.model.attrs.StringAttr;

public class DbVersion
        extends Model {

    public static final String NAME = "dbVersion";

    public static final String KEY_APPLICATION_ID = "applicationId";
    public static final String KEY_VERSION = "version";

    /**
     * The attribute array fixes which keys the accessors below can find.
     */
    public DbVersion() {
        super(NAME, new Attributable[]  {
                new StringAttr(KEY_APPLICATION_ID),
                new IntegerAttr(KEY_VERSION)
        });
    }

    public StringAttr attrApplicationId() {
        return (StringAttr) attr(KEY_APPLICATION_ID);
    }

    public IntegerAttr attrVersion() {
        return (IntegerAttr) attr(KEY_VERSION);
    }
}
