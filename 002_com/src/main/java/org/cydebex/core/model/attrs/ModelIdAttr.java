package org.cydebex.core.model.attrs;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attr.Attrs;

/**
 * Global ID Model. Consists of a local model id and a global one. If needed, you can create a new local id.
 */
public class ModelIdAttr extends Attrs {

    public static final String KEY_LOCAL_ID = "id";
    public static final String KEY_GLOBAL_ID = "gid";

    /**
     * Builds the attribute group from any caller attributes plus a local id and a global id; with
     * createNewId the local id is taken from Model.getNextNewId() after construction.
     */
    public ModelIdAttr(String key, Attributable[] attrs, boolean createNewId) {
        super(key, join(attrs,
                new LongAttr(KEY_LOCAL_ID),
                new StringAttr(KEY_GLOBAL_ID)));
        if (createNewId) {
            attrLocalId().set(Model.getNextNewId());
        }
    }

    public ModelIdAttr(String key, boolean createNewId) {
        this(key, null, createNewId);
    }

    public ModelIdAttr(String key) {
        this(key, null, false);
    }

    public LongAttr attrLocalId() {
        return attr(KEY_LOCAL_ID);
    }

    public StringAttr attrGlobalId() {
        return attr(KEY_GLOBAL_ID);
    }

    /**
     * Copies both the local and the global id from the other attribute into this one.
     */
    public void set(ModelIdAttr attr) {
        attrLocalId().set(attr.attrLocalId());
        attrGlobalId().set(attr.attrGlobalId());
    }

    /**
     * Only the local id decides whether the id counts as set; a global id alone does not.
     */
    public boolean isSet(){
        return attrLocalId().isSet();
    }

    /**
     * Get local Id
     *
     * @return local id
     */
    public Long getLocalId() {
        return attrLocalId().get();
    }

    /**
     * Get global Id
     *
     * @return global id
     */
    public String getGlobalId() {
        return attrGlobalId().get();
    }

}
