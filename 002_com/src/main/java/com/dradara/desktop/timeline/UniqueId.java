/*
 * Hands out ids 1, 2, 3 and so on in construction order.
 */
package com.dradara.desktop.timeline;

public final class UniqueId {

    private static long nextId = 1L;

    private final long id;

    public UniqueId() {
        id = nextId++;
    }

    public final long getId() {
        return id;
    }

}
