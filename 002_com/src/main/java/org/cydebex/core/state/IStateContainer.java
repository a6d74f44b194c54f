package org.cydebex.core.state;

/**
 * State container interface.
 */
public interface IStateContainer extends IState {
}
