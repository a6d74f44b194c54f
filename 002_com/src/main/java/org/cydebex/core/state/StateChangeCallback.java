/*
 * Receives each StateChangeEvent that a State passes to onStateChanged.
 */
package org.cydebex.core.state;

public interface StateChangeCallback {

    void onStateChanged(StateChangeEvent event);

}
