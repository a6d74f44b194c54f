/*
 * String keys for place data kinds, plus a helper that puts "place-" in front of a place type.
 */
package com.dradara.sdk.vector;

public final class OSMDataTypes {

    public static final String PLACE_BOUNDARY = "place-boundary";

    public static final String CITY = "city";
    public static final String TOWN = "town";
    public static final String VILLAGE = "village";
    public static final String HAMLET = "hamlet";

    private OSMDataTypes() {
    }

    /**
     * placeFileType(CITY) returns "place-city", and a null argument gives "place-null" through
     * string concatenation.
     */
    public static String placeFileType(String placeType) {
        return "place-" + placeType;
    }
}
