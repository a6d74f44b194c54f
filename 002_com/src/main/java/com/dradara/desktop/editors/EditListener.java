/*
 * Single no-argument change callback, stored by ValueEditor.setListener.
 */
package com.dradara.desktop.editors;

public interface EditListener {

    void notifyChanged();

}
