/*
 * Holds a ModelList as the attribute value, built from a JSON object by a subclass's
 * createInstance. The object comes either from a JSON field or from JSON text stored in a database
 * column. Assigning from a string is unsupported.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.ModelList;
import org.cydebex.core.model.attr.Attr;
import org.cydebex.helpers.ExceptionHelper;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelListAttr<ML extends ModelList> extends Attr<ML> {

    public ModelListAttr(String key) {
        super(key);
    }

    @Override
    public void set(String value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Subclasses override this to build the list; the base reports through the helper and returns
     * null.
     */
    protected <T extends ML> T createInstance(JSONObject json) {
        ExceptionHelper.throwImplementationIsNecessary();
        return null;
    }

    @Override
    protected void readMethod(JSONObject json, String name) throws JSONException {
        set(createInstance(json.getJSONObject(name)));
    }

    @Override
    public Attr<ML> clone() throws CloneNotSupportedException {
        ModelListAttr obj = (ModelListAttr) super.clone();
        if (isSet()) {
            // The copy gets the list's own clone() result instead of the reference that
            // Object.clone shared.
            obj.set(((ModelList) get()).clone());
        }
        return obj;
    }

    @Override
    public boolean equals(Object obj) {
        // Anything other than a ModelListAttr is compared directly with the held list; another
        // ModelListAttr is unwrapped to its value first.
        if (obj == null || !(obj instanceof ModelListAttr)) {
            ML curValue = get();
            if (curValue == null && obj == null) {
                return true;
            } else if (curValue != null) {
                return curValue.equals(obj);
            }
            return false;
        }
        return equals(((ModelListAttr<?>) obj).get());
    }

    public String toString() {
        return getName() + "{" + (isNull() ? "null" : get().toString()) + "}";
    }

    @Override
    public void read(ResultSet rs, int index) throws SQLException {
        String value = rs.getObject(index) == null ? null : rs.wasNull() ? null : rs.getString(index);
        // SQL NULL returns early and leaves the current value unchanged.
        if (value == null) {
            return;
        }
        set(createInstance(new JSONObject(value)));
    }
}
