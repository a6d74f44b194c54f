/*
 * Contract with start and stop, plus a listener interface that takes a long time value.
 */
package com.dradara.figure.state;

public interface Clock {
    void start();

    void stop();

    public interface TickListener {
        void onTick(long time);
    }
}
