/*
 * Typed StateValue that holds a java.awt Color, with a current and a default value, for its owning
 * State.
 */
package com.dradara.sdk.state;

import java.awt.Color;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateValue;

public class ColorValue extends StateValue<Color> {

    public ColorValue(State owner, Color value, Color defaultValue) {
        super(owner, value, defaultValue);
    }

}
