/*
 * Keeps a time zone id as a plain string and converts it to java.time.ZoneId on demand, using UTC
 * as the fallback for null or empty values. The string is stored exactly as written, because the
 * StringValue's validity check is overridden to accept everything; parse errors surface only when
 * a ZoneId is built. TimeZoneIdState snapshots the string and caches its ZoneId on first use, and
 * TimeZoneIdChanges flags any difference between two snapshots.
 */
package org.cydebex.core.state;

import java.time.ZoneId;

import org.cydebex.text.TextUtils;
import org.json.JSONObject;

public class TimeZoneId extends State {

    public final static String UTC_ID = "UTC";
    public final static ZoneId UTC = ZoneId.of("UTC");

    private final StringValue mValue;

    public TimeZoneId(String value) {
        mValue = new StringValue(this, null, null) {
            @Override
            public boolean isValid(String value) {
                // Any string passes validation, including null and unknown zone ids.
                return true;
            }
        };
        mValue.set(value);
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

    /**
     * Если значение равно null, то вернёт "UTC" (но, само значение не изменится)
     */
    public String getNotNull() {
        return toNotNullId(get());
    }

    public ZoneId toZoneId() {
        // Unlike toZoneIdNotNull, an unset id yields null here.
        if (get() == null) {
            return null;
        }
        try {
            return ZoneId.of(get());
        } catch (Exception ex) {
            // An id that ZoneId.of rejects falls back to UTC instead of propagating the exception.
            return UTC;
        }
    }

    /**
     * Если значение равно null, то вернёт UTC (но, само значение не изменится)
     */
    public ZoneId toZoneIdNotNull() {
        // ZoneId.of throws for an id it cannot parse, since no fallback is applied on this path.
        return ZoneId.of(getNotNull());
    }

    public void set(String zoneId) {
        mValue.set(zoneId);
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

    public class TimeZoneIdState extends ItemState {

        public final String value;

        private ZoneId mZoneId;

        public TimeZoneIdState() {
            super();
            value = get();
        }

        public ZoneId toZoneId() {
            if (mZoneId == null) {
                // Built on the first call and reused afterwards; an empty value maps to UTC.
                mZoneId = ZoneId.of(TextUtils.isEmpty(value) ? UTC_ID : value);
            }
            return mZoneId;
        }
    }

    public class TimeZoneIdChanges extends ItemChanges {

        private final boolean mHasChanged;

        protected TimeZoneIdChanges(TimeZoneIdState oldState, TimeZoneIdState newState) {
            super(oldState, newState);
            // True unless both values are null or both are equal strings. For example, null
            // against "UTC" counts as changed, and so does "UTC" against "Z".
            mHasChanged = (oldState.value != null || newState.value != null)
                    && (oldState.value == null || newState.value == null || !oldState.value.equals(newState.value));
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || mHasChanged;
        }

    }

    @Override
    protected ItemState initState() {
        return new TimeZoneIdState();
    }

    @Override
    public TimeZoneIdState getState() {
        return (TimeZoneIdState) super.getState();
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
        return zoneId == null ? UTC_ID : zoneId.getId();
    }

    public static String toNotNullId(String value) {
        // A non-empty id is parsed and normalized through ZoneId.of, which throws for an unknown
        // id.
        return TextUtils.isEmpty(value) ? UTC_ID : ZoneId.of(value).getId();
    }

    // JSON API
    public final static String KEY_VALUE = "value";

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(KEY_VALUE, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key keeps the current id.
        if (json.has(KEY_VALUE)) {
            set(json.getString(KEY_VALUE));
        }
    }
}
