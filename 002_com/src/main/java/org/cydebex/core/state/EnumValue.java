/*
 * StateValue typed to one enum type, passing owner, initial value and default to the base.
 */
package org.cydebex.core.state;

public class EnumValue<E extends Enum<E>> extends
        StateValue<E> {

    public EnumValue(State owner, E value, E defaultValue) {
        super(owner, value, defaultValue);
    }
}
