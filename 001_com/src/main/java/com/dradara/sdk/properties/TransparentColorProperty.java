/*
 * Pairs a ColorProperty with a TransparencyProperty and presents them as one property whose live
 * state is an AggregateState holding both children's states. The constructor builds the two
 * children from the given defaults and registers their states, and defineChildren exposes the same
 * two objects. createContext reads both values together and converts the transparency to an alpha
 * between 0 and 1.
 */
package com.dradara.sdk.properties;

import java.awt.Color;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

public class TransparentColorProperty extends CompositeProperty<State.ItemState> {
    private static final String NAME = "transparentColor";
    public static final String KEY_DEF = "Plugin.Property.transparentColor";
    private static final String TITLE_KEY = KEY_DEF + ".title";
    private static final String DEFAULT_TITLE_KEY = KEY_DEF + ".title";

    private final String name;
    private final String titleOverride;
    private final ColorProperty colorProperty;
    private final TransparencyProperty transparencyProperty;
    private final AggregateState aggregateState = new AggregateState();

    public TransparentColorProperty() {
        this(NAME, null, Color.WHITE, 0);
    }

    public TransparentColorProperty(Color defaultColor, int defaultTransparency) {
        this(NAME, null, defaultColor, defaultTransparency);
    }

    public TransparentColorProperty(String name, String titleOverride, Color defaultColor, int defaultTransparency) {
        this.name = name;
        this.titleOverride = titleOverride;
        this.colorProperty = new ColorProperty(defaultColor);
        // The anonymous subclass makes the transparency default the constructor argument instead
        // of TransparencyProperty's fixed 0.
        this.transparencyProperty = new TransparencyProperty() {
            @Override
            public Integer getDefault() {
                return defaultTransparency;
            }
        };
        // Runs after both children exist, because the aggregate groups their live states; in this
        // order the color state is added first.
        aggregateState.addState(colorProperty.getLiveStateRaw());
        aggregateState.addState(transparencyProperty.getLiveStateRaw());
    }

    @Override
    public State getLiveStateRaw() {
        return aggregateState;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        // A non-null override is shown as given and is not looked up as a localization key.
        return titleOverride != null ? titleOverride : localized(TITLE_KEY);
    }

    @Override
    public Property[] defineChildren() {
        return new Property[]{colorProperty, transparencyProperty};
    }

    public ColorProperty getColor() {
        return colorProperty;
    }

    public TransparencyProperty getTransparency() {
        return transparencyProperty;
    }

    public class TransparentColorContext extends Context {

        public final Color color;
        public final int transparency;
        public final float alpha;

        protected TransparentColorContext() {
            super();
            this.color = colorProperty.get();
            this.transparency = transparencyProperty.get();
            // Alpha is the inverse of transparency: 25 gives (100 - 25) / 100 = 0.75 and 0 gives
            // 1.0; out-of-range values are clamped, so 120 gives 0.
            this.alpha = Math.max(0f, Math.min(1f, (100 - this.transparency) / 100f));
        }
    }

    @Override
    public TransparentColorContext createContext() {
        return new TransparentColorContext();
    }

    /**
     * Groups the child states under one StateContainer; its item and change types add nothing to
     * the container's own.
     */
    private static final class AggregateState extends StateContainer {

        public class AggregateItemState extends ContainerState {

        }

        public class AggregateChanges extends ContainerChanges {
            AggregateChanges(AggregateItemState prevState, AggregateItemState nextState) {
                super(prevState, nextState);
            }
        }

        @Override
        protected State.ItemState initState() {
            return new AggregateItemState();
        }

        @Override
        protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState nextState) {
            return new AggregateChanges((AggregateItemState) prevState, (AggregateItemState) nextState);
        }

        void addState(State state) {
            // A null state is skipped rather than added.
            if (state != null) {
                addChildState(state);
            }
        }
    }
}
