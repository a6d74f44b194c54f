/*
 * Stores a time zone id as a string and turns it into a ZoneId when needed, both from the live
 * value and from a context snapshot. The no-argument constructor takes the machine's zone id, as
 * it is when the property is constructed, as its default.
 */
package com.dradara.sdk.properties;

import java.time.DateTimeException;
import java.time.ZoneId;

public class TimeZoneProperty extends StringProperty {
    private static final String NAME = "timeZone";
    private static final String KEY = "Plugin.Property.timeZone";
    private static final String TITLE_KEY = KEY + ".title";

    public TimeZoneProperty() {
        setDefault(ZoneId.systemDefault().getId());
    }

    public TimeZoneProperty(String defaultValue) {
        super(defaultValue);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }

    public ZoneId getZoneId() {
        return parseZoneId(get());
    }

    private static ZoneId parseZoneId(String id) {
        // Null, blank and unknown ids such as "Mars/Base" all fall back to the system default zone
        // instead of throwing.
        if (id == null || id.isBlank()) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(id);
        } catch (DateTimeException e) {
            return ZoneId.systemDefault();
        }
    }

    public class TimeZoneContext extends StringContext {
        public final ZoneId zoneId;

        protected TimeZoneContext() {
            super();
            this.zoneId = parseZoneId(this.value);
        }
    }

    @Override
    public TimeZoneContext createContext() {
        return new TimeZoneContext();
    }

}
