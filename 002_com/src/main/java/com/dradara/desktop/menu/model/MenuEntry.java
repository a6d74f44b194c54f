/*
 * Base of every menu entry: a key fixed at construction, plus an icon that may be set, changed or
 * left null.
 */
package com.dradara.desktop.menu.model;

import com.dradara.desktop.icon.Icon;

public abstract class MenuEntry {
    private final String key;
    private Icon icon;
    
    public MenuEntry(String key) {
        this.key = key;
    }
    public String getKey() {
        return key;
    }
	public Icon getIcon() {
		return icon;
	}
	public void setIcon(Icon icon) {
		this.icon = icon;
	}
}
