/*
 * Callback for import progress counts, with NO_OP available for callers that pass no listener.
 */
package com.dradara.gpx;

public interface ProgressListener {

    ProgressListener NO_OP = new ProgressListener() {
        @Override
        public void setTotal(int value) {}

        @Override
        public void setCurrent(int value) {}

        @Override
        public void complete() {}
    };

    void setTotal(int value);

    void setCurrent(int value);

    void complete();
}
