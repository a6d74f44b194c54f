/*
 * Abstract BasePage subtype that adds no members of its own.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.app.BasePage;

public abstract class OptionGroup extends BasePage {

}
