/*
 * Single-method callback interface that receives a StateGroup.
 */
package org.cydebex.core.state;

public interface StateCacheCleanCallback {

    void onStateCacheCleaned(StateGroup itemState);

}
