/*
 * A menu entry with only a key and an optional icon, and no action.
 */
package com.dradara.desktop.menu.model;

public final class GroupEntry extends MenuEntry {
    
    public GroupEntry(String key) {
        super(key);
    }
}
