/*
 * Callback interface with a single no-argument method, onChanged.
 */
package com.dradara.desktop.task.queue;

public interface TaskListener {
    void onChanged();
}
