/*
 * Source property restricted to SourceType.GPX. Its name and title both come from "gpxSource",
 * with no ".title" suffix, and its context type adds nothing to SourceContext.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.SourceType;

public class GpxSourceProperty extends SourceProperty {

    public static final String NAME = "gpxSource";

    public GpxSourceProperty() {
        super(SourceType.GPX);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle() {
        return localized(NAME);
    }

    @Override
    public GpxSourceContext createContext() {
        return new GpxSourceContext();
    }

    public class GpxSourceContext extends SourceContext {

        protected GpxSourceContext() {
            super();
        }
    }
}
