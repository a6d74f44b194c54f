/*
 * Stores a static-or-dynamic mode as a single string value and converts it to and from the Mode
 * enum and JSON. Item states capture the mode at creation, and ModeChanges reports a change when
 * two captured modes differ. Any stored string other than the dynamic name reads back as STATIC.
 */
package com.dradara.geo.state;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringValue;
import org.json.JSONObject;

/**
 * Модель данных для хранения настройки режима работы:
 * статический или динамический
 */
public final class ModeState
        extends State
{

    public static final String VALUE_KEY = "value";
    public static final String STATIC_NAME = "static";
    public static final String DYNAMIC_NAME = "dinamyc";

    public enum Mode
    {
        STATIC(STATIC_NAME),
        DINAMYC(DYNAMIC_NAME);

        private final String value;

        public static final Mode[] VALUES = new Mode[]
                {
                        STATIC,
                        DINAMYC
                };

        Mode(String value)
        {
            this.value = value;
        }

        public final String getValue()
        {
            return value;
        }

        /**
         * Only an exact match with "dinamyc" yields DINAMYC. Anything else, such as "dynamic" or
         * "Dinamyc", falls back to STATIC, and a null argument throws NullPointerException.
         */
        public static Mode fromValue(String value)
        {
            if (value.equals(DINAMYC.value))
            {
                return DINAMYC;
            }
            return STATIC;
        }
    }

    private final StringValue modeValue = new StringValue(this, Mode.STATIC.getValue(), Mode.STATIC.getValue());

    public final Mode getMode()
    {
        return Mode.fromValue(modeValue.get());
    }

    /**
     * A null mode is stored as STATIC, so setMode only ever stores one of the two names.
     */
    public final void setMode(Mode mode)
    {
        if (mode == null)
        {
            mode = Mode.STATIC;
        }
        modeValue.set(mode.getValue());
    }

    private void setModeByName(String value)
    {
        setMode(Mode.fromValue(value));
    }

    private void setStatic()
    {
        setMode(Mode.STATIC);
    }

    private void setDynamic()
    {
        setMode(Mode.DINAMYC);
    }

    public final class ModeItemState
            extends ItemState
    {

        public final Mode mode;

        /**
         * Captures the mode at construction. Later setMode calls do not alter this object, because
         * the field is final.
         */
        public ModeItemState()
        {
            super();
            mode = ModeState.this.getMode();
        }

        private boolean isStatic()
        {
            return mode == Mode.STATIC;
        }

        private boolean isDynamic()
        {
            return mode == Mode.DINAMYC;
        }
    }

    public final class ModeChanges extends ItemChanges
    {

        private final boolean modeChanged;

        protected ModeChanges(ModeItemState prev, ModeItemState cur)
        {
            super(prev, cur);
            // Enum constants are singletons, so comparing references is exact.
            this.modeChanged = prev.mode != cur.mode;
        }

        @Override
        public final boolean hasChanged()
        {
            return super.hasChanged() || modeChanged;
        }
    }

    @Override
    protected final ItemState initState()
    {
        return new ModeItemState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState prev, ItemState cur)
    {
        return new ModeChanges((ModeItemState) prev, (ModeItemState) cur);
    }

    private ModeItemState currentItemState()
    {
        return (ModeItemState) super.getState();
    }

    private ModeChanges changesBetween(ItemState prev, ItemState cur)
    {
        return (ModeChanges) super.getChanges(prev, cur);
    }

    @Override
    public final JSONObject toJSON()
    {
        // Starts from the parent's JSON and adds the mode name under "value", e.g.
        // "value":"static" alongside the parent's keys.
        JSONObject javaJSON = super.toJSON();

        javaJSON.put(VALUE_KEY, getMode().getValue());

        return javaJSON;
    }

    @Override
    public final void fromJSON(JSONObject json)
    {
        // Applies the parent's fields first. A missing "value" key leaves the mode unchanged, and
        // an unknown string sets STATIC.
        super.fromJSON(json);
        if (json.has(VALUE_KEY))
            setMode(Mode.fromValue(json.getString(VALUE_KEY)));
    }

    @Override
    public final ItemChanges getChanges(ItemState prev, ItemState cur)
    {
        // Casts the parent's result. initChanges is where ModeChanges objects are created.
        return (ModeChanges) super.getChanges(prev, cur);
    }

    @Override
    public final ItemState getState()
    {
        return (ModeItemState) super.getState();
    }
}
