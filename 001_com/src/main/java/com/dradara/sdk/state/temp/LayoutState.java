/*
 * Pairs a position with a size as an immutable layout value; the width and height constructor
 * anchors it at the shared absolute zero point and gives it an absolute size.
 */
package com.dradara.sdk.state.temp;

public class LayoutState {

    private final PointRelative position;
    private final SizeSpace size;

    public LayoutState(PointRelative position, SizeSpace size){

        this.position = position;
        this.size = size;
    }

    public LayoutState(double width, double height){
        this(
            PointRelative.ZERO_ABSOLUTE,
            new SizeSpace(width, height)
        );
    }

    public PointRelative getPosition() {
        return position;
    }

    public SizeSpace getSize() {
        return size;
    }
}
