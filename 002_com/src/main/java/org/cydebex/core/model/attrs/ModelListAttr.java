/*
 * Attribute whose value is a ModelList rebuilt from JSON, either from a nested object in a JSON
 * document or from JSON text in a database column. Both paths go through createInstance, which
 * concrete subclasses supply.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.ModelList;
import org.cydebex.core.model.attr.Attr;
import org.cydebex.helpers.ExceptionHelper;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelListAttr<ML extends ModelList>
        extends Attr<ML> {

    public ModelListAttr(String key) {
        super(key);
    }

    /**
     * Subclasses must override this to build their list type; the base calls the helper for a
     * missing implementation and returns null only if that helper returns.
     */
    protected <T extends ML> T createInstance(JSONObject json) {
        ExceptionHelper.throwImplementationIsNecessary();
        return null;
    }


    /**
     * With org.json, getJSONObject throws JSONException when the key is absent or is not an
     * object, so a missing field is not skipped here.
     */
    @Override
    protected void readMethod(JSONObject json, String key) throws JSONException {
        set(createInstance(json.getJSONObject(key)));
    }

    @Override
    public Attr<ML> clone() throws CloneNotSupportedException {
        // super.clone copies the reference, so a set value is replaced by the list's own clone.
        ModelListAttr clone = (ModelListAttr) super.clone();
        if (isSet()) {
            clone.set(get().clone());
        }
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        // Another ModelListAttr is unwrapped to its value and compared again, so two attributes
        // holding null compare equal.
        if (obj != null && obj instanceof ModelListAttr) {
            Object obj2 = ((ModelListAttr) obj).get();
            return equals(obj2);
        }

        Object obj1 = get();

        if (obj1 == null && obj == null) {
            return true;
        }

        if (obj1 != null) {
            return get().equals(obj);
        }

        return false;
    }

    @Override
    public String toString() {
        return getName() + "{" + (isNull() ? "null" : get().toString()) + "}";
    }

    @Override
    public void read(ResultSet cursor, int index) throws SQLException {
        // A SQL NULL returns before set, leaving any earlier value in place.
        String val = cursor.getObject(index) != null && !cursor.wasNull() ? cursor.getString(index) : null;
        if (val == null) {
            return;
        }
        JSONObject json = new JSONObject(val);
        set(createInstance(json));
    }

    @Override
    public void set(String val) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
