/*
 * Device record stored as a Model of type "device". It holds a title, source category, time zone
 * id, offset, match hints and created/updated dates. toJson and fromJson map the first five, plus
 * the global id, to and from a flat JSON object keyed by the attribute names and "gid". The
 * created/updated dates are not part of that JSON. touchTimestamps keeps those dates current.
 */
package com.dradara.desktop.model;

import java.util.Calendar;

import com.dradara.model.attr.SourceCategoryAttr;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;
import org.cydebex.core.model.attrs.RowDateAttr;
import org.cydebex.core.model.attrs.StringAttr;
import org.json.JSONObject;

public final class DeviceModel extends Model implements IRowDateModel {

    public static final String DEVICE_TYPE = "device";

    public static final String TITLE_ATTR = "title";
    public static final String SOURCE_TYPE_ATTR = "sourceType";
    public static final String TZID_ATTR = "tzid";
    public static final String OFFSET_ATTR = "offset";
    public static final String MATCH_HINTS_ATTR = "matchHints";
    public static final String TIMED_ATTR = "timed";
    /**
     * Composite keys built with join from the type name or the timed attribute name, for
     * addressing nested values such as the id, the global id and the two dates.
     */
    public static final String DEVICE_ID = join(DEVICE_TYPE, "id");
    public static final String DEVICE_GID = join(DEVICE_TYPE, "gid");
    public static final String CREATED_KEY = DeviceModel.join(TIMED_ATTR, "created");
    public static final String UPDATED_KEY = DeviceModel.join(TIMED_ATTR, "updated");


    public DeviceModel() {
        super(DEVICE_TYPE, join(new Attributable[]{
                new StringAttr(TITLE_ATTR),
                new SourceCategoryAttr(SOURCE_TYPE_ATTR),
                new StringAttr(TZID_ATTR),
                new IntegerAttr(OFFSET_ATTR),
                new StringAttr(MATCH_HINTS_ATTR),
                new RowDateAttr(TIMED_ATTR),
        }, (Attributable[]) null));
    }


    public StringAttr getTitleAttr() {
        return attr(TITLE_ATTR);
    }

    public SourceCategoryAttr getSourceTypeAttr() {
        return attr(SOURCE_TYPE_ATTR);
    }

    public StringAttr getTzidAttr() {
        return attr(TZID_ATTR);
    }

    public IntegerAttr getOffsetAttr() {
        return attr(OFFSET_ATTR);
    }

    public StringAttr getMatchHintsAttr() {
        return attr(MATCH_HINTS_ATTR);
    }

    /**** Attributes *****************************************************************************/

    @Override
    public RowDateAttr attrTimed() {
        return attr(TIMED_ATTR);
    }

    /**
     * Выставляет дату создания, если она ещё не задана, и обновляет дату изменения.
     */
    private void touchTimestamps() {
        // Each branch reads the clock separately, so on the first call created and updated can
        // differ by a few milliseconds.
        if (attrTimed().attrCreated().isNull()) {
            attrTimed().attrCreated().set(Calendar.getInstance());
        }
        attrTimed().attrUpdated().set(Calendar.getInstance());
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        // A null title, source type or tzid is written as an empty string and a null offset as 0,
        // so these four keys are always present. Reading such JSON back with fromJson stores ""
        // and 0 rather than null; an unset title comes back as "".
        json.put(TITLE_ATTR, getTitleAttr().getEmptyIfNull());
        json.put(SOURCE_TYPE_ATTR, getSourceTypeAttr().getEmptyIfNull());
        json.put(TZID_ATTR, getTzidAttr().getEmptyIfNull());
        json.put(OFFSET_ATTR, getOffsetAttr().getZeroIfNull());
        // Match hints and the global id are written only when set, so a missing key in the JSON
        // stands for null.
        if (!getMatchHintsAttr().isNull()) {
            json.put(MATCH_HINTS_ATTR, getMatchHintsAttr().get());
        }
        if (!attrId().attrGlobalId().isNull()) {
            json.put("gid", attrId().attrGlobalId().get());
        }
        return json;
    }

    public void fromJson(JSONObject js){
        // Only keys present in js are applied, and attributes whose key is absent keep their
        // current values. fromJson therefore merges into the model rather than resetting it.
        if (js.has(TITLE_ATTR)) {
            getTitleAttr().set(js.getString(TITLE_ATTR));
        }
        if (js.has(SOURCE_TYPE_ATTR)) {
            getSourceTypeAttr().set(js.getString(SOURCE_TYPE_ATTR));
        }
        if (js.has(TZID_ATTR)) {
            getTzidAttr().set(js.getString(TZID_ATTR));
        }
        if (js.has(OFFSET_ATTR)) {
            // getInt throws JSONException when the value cannot be read as an int. It is not
            // caught here, so keys applied above stay set and the ones below are skipped.
            getOffsetAttr().set(js.getInt(OFFSET_ATTR));
        }
        if (js.has(MATCH_HINTS_ATTR)) {
            getMatchHintsAttr().set(js.getString(MATCH_HINTS_ATTR));
        }
        // Read under the plain "gid" key, the same one toJson writes.
        if (js.has("gid")) {
            attrId().attrGlobalId().set(js.getString("gid"));
        }
    }

}
