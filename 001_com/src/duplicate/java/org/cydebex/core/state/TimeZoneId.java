/*
 * Holds a time zone id string that may be null and converts it to java.time ZoneId values. The
 * backing StringValue accepts any string, including null and ids ZoneId cannot parse, so parsing
 * happens only on conversion. The conversion methods differ: toZoneId falls back to UTC, while
 * getNotNull, toZoneIdNotNull and TimeZoneIdState.toZoneId call ZoneId.of and let its exception
 * through. Snapshots keep the id string, and JSON uses the "value" key.
 */
package org.cydebex.core.state;

import java.time.ZoneId;

import org.cydebex.text.TextUtils;
import org.json.JSONObject;

public class TimeZoneId extends State {
    public static final String UTC_ID = "UTC";
    public static final ZoneId UTC = ZoneId.of(UTC_ID);

    public static final String KEY_VALUE = "value";

    /**
     * isValid is overridden to return true for every value, replacing the parent's
     * null-versus-default check.
     */
    private final StringValue stringValue = new StringValue(this, null, null) {
        public boolean isAcceptedId(String value) {
            return true;
        }

        @Override
        public boolean isValid(String value) {
            return isAcceptedId(value);
        }
    };

    public TimeZoneId(String id) {
        stringValue.set(id);
    }

    public TimeZoneId() {
        this(null);
    }

    public StringValue getValue() {
        return stringValue;
    }

    public String get() {
        return stringValue.get();
    }

    public String getNotNull() {
        return toNotNullId(get());
    }

    public ZoneId toZoneId() {
        // Null stays null; any other id that ZoneId.of rejects gives UTC instead of an exception.
        return get() == null ? null : gettZoneIdOrUTC(get());
    }

    public ZoneId toZoneIdNotNull() {
        return ZoneId.of(getNotNull());
    }

    private ZoneId gettZoneIdOrUTC(String zoneId) {
        try {
            return ZoneId.of(zoneId);
        } catch (Exception e) {
            return UTC;
        }
    }

    public void set(String id) {
        stringValue.set(id);
    }

    public void set(TimeZoneId tzId) {
        set(tzId.get());
    }

    /**
     * A null ZoneId clears the id; otherwise its getId() string is stored.
     */
    public void set(ZoneId id) {
        if (id == null) {
            stringValue.set(null);
        } else {
            stringValue.set(id.getId());
        }
    }

    public class TimeZoneIdState extends ItemState {
        public final String value;

        public TimeZoneIdState() {
            super();

            value = get();
        }

        private ZoneId zone;

        public ZoneId toZoneId() {
            if (zone == null) {
                // Parsed once and cached; a value that TextUtils.isEmpty reports as empty maps to
                // UTC.
                zone = ZoneId.of(TextUtils.isEmpty(value) ? UTC_ID : value);
            }
            return zone;
        }
    }

    public class TimeZoneIdChanges extends ItemChanges {
        private final boolean differs;

        protected TimeZoneIdChanges(TimeZoneIdState now, TimeZoneIdState pref) {
            super(now, pref);

            if (now.value == null && pref.value == null) {
                differs = false;
            } else {
                if (now.value == null || pref.value == null) {
                    differs = false;
                } else {
                    differs = !now.value.equals(pref.value);
                }
            }
        }

        public boolean hasChanged() {
            return super.hasChanged() || differs;
        }


    }

    @Override
    protected TimeZoneIdState initState() {
        return new TimeZoneIdState();
    }

    public TimeZoneIdState getState() {
        return (TimeZoneIdState) super.getState();
    }

    @Override
    protected TimeZoneIdChanges initChanges(ItemState now, ItemState pref) {
        return new TimeZoneIdChanges((TimeZoneIdState) now, (TimeZoneIdState) pref);
    }

    public TimeZoneIdChanges getChanges(ItemState nowState, ItemState prefState) {
        return (TimeZoneIdChanges) super.getChanges(nowState, prefState);
    }

    public static String toNotNullId(ZoneId id) {
        if (id == null) {
            return UTC_ID;
        }
        return id.getId();
    }

    public static String toNotNullId(String id) {
        // Non-empty ids are also normalized through ZoneId.of(id).getId(), so an offset id such as
        // "+1" comes back as "+01:00".
        return TextUtils.isEmpty(id) ? UTC_ID : ZoneId.of(id).getId();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // A null id removes the key in org.json, so a later fromJSON keeps whatever id the target
        // already has.
        json.put(KEY_VALUE, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        if (json.has(KEY_VALUE)) {
            set(json.getString(KEY_VALUE));
        }
    }
}
