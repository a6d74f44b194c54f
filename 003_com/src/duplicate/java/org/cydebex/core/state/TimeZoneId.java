/*
 * Stores a time-zone id as a nullable string and turns it into java.time ZoneId values, with UTC
 * as the fallback. The id is not validated on set, so each conversion decides what an odd id
 * means. toZoneId maps it to UTC, while getNotNull and toZoneIdNotNull pass it to ZoneId.of, which
 * throws on an unknown id. Snapshots keep the string and parse it at most once. TimeZoneIdChanges
 * flags a change when the ids differ, and JSON uses the "value" key.
 */
package org.cydebex.core.state;

import java.time.ZoneId;

import org.cydebex.text.TextUtils;
import org.json.JSONObject;

public class TimeZoneId extends State {

    public static final String UTC_ID = "UTC";
    public static final ZoneId UTC = ZoneId.of(UTC_ID);

    private final StringValue mValue;

    public TimeZoneId(String id) {
        // Overriding isValid to accept every string lets any id be stored, including ones
        // ZoneId.of cannot parse.
        mValue = new StringValue(this, null, null) {
            @Override
            public boolean isValid(String value) {
                return true;
            }
        };
        mValue.set(id);
    }

    public TimeZoneId() {
        this(null);
    }

    public StringValue getValue() {
        return mValue;
    }

    public String get() {
        return mValue.get();
    }

    public String getNotNull() {
        return toNotNullId(get());
    }

    public ZoneId toZoneId() {
        // An unset id gives null, while an id that ZoneId.of rejects gives UTC.
        if (get() == null) {
            return null;
        }
        try {
            return ZoneId.of(get());
        } catch (Exception ignore) {
            return UTC;
        }
    }

    public ZoneId toZoneIdNotNull() {
        return ZoneId.of(getNotNull());
    }

    public void set(String id) {
        mValue.set(id);
    }

    public void set(TimeZoneId timeZoneId) {
        set(timeZoneId.get());
    }

    public void set(ZoneId zoneId) {
        if (zoneId == null) {
            mValue.set(null);
            return;
        }
        mValue.set(zoneId.getId());
    }

    @Override
    protected ItemState initState() {
        return new TimeZoneIdState();
    }

    public class TimeZoneIdState extends ItemState {
        public final String value;
        private ZoneId mZoneId;

        public TimeZoneIdState() {
            super();
            this.value = get();
        }

        public ZoneId toZoneId() {
            if (mZoneId == null) {
                // Parsed on the first call and cached in mZoneId; an id that TextUtils.isEmpty
                // reports as empty becomes UTC.
                mZoneId = ZoneId.of(TextUtils.isEmpty(value) ? UTC_ID : value);
            }
            return mZoneId;
        }
    }

    @Override
    public TimeZoneIdState getState() {
        return (TimeZoneIdState) super.getState();
    }

    public class TimeZoneIdChanges extends ItemChanges {

        private final boolean mHasChanged;

        protected TimeZoneIdChanges(TimeZoneIdState oldState, TimeZoneIdState newState) {
            super(oldState, newState);
            // Same result as !Objects.equals: null to null and "UTC" to "UTC" are unchanged, while
            // null to "UTC" is a change.
            mHasChanged = (oldState.value != null || newState.value != null)
                    && !(oldState.value != null
                    && newState.value != null
                    && oldState.value.equals(newState.value));
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || mHasChanged;
        }
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new TimeZoneIdChanges((TimeZoneIdState) oldState, (TimeZoneIdState) newState);
    }

    @Override
    public TimeZoneIdChanges getChanges(ItemState oldState, ItemState newState) {
        return (TimeZoneIdChanges) super.getChanges(oldState, newState);
    }

    public static String toNotNullId(ZoneId zoneId) {
        if (zoneId == null) {
            return UTC_ID;
        }
        return zoneId.getId();
    }

    public static String toNotNullId(String id) {
        if (TextUtils.isEmpty(id)) {
            return UTC_ID;
        }
        // Goes through ZoneId.of, so the id comes back in ZoneId's form, and an unknown id throws
        // instead of falling back to UTC.
        return ZoneId.of(id).getId();
    }

    public static final String KEY_VALUE = "value";

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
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
