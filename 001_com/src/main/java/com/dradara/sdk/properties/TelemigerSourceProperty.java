/*
 * Source property whose candidate filter accepts only non-null sources of type TELEMIGER. Its name
 * is fixed, and its title is looked up by that same name.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.SourceType;

/**
 * Свойство выбора источника типа {@link SourceType#TELEMIGER}.
 *
 * <p>Имя свойства фиксированное — {@code "telemigerSource"}.</p>
 */
public class TelemigerSourceProperty extends SourceProperty {

    public static final String NAME = "telemigerSource";

    public TelemigerSourceProperty() {
        super(SourceType.TELEMIGER);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle() {
        // The property name itself serves as the localization key, not a separate title key.
        return localized(NAME);
    }

    @Override
    public TelemigerSourceContext createContext() {
        return new TelemigerSourceContext();
    }

    /**
     * Adds nothing to SourceContext and only gives createContext a narrower return type.
     */
    public class TelemigerSourceContext extends SourceProperty.SourceContext {
        protected TelemigerSourceContext() {
            super();
        }
    }
}
