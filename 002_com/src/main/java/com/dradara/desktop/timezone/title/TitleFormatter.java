/*
 * Builds a display title for a UnitItem: a Layer's own title if it is non-empty, otherwise the
 * item title plus "#" and a uid prefix; other units use the item title, and a null item gives
 * null.
 */
package com.dradara.desktop.timezone.title;

import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.layer.Layer;
import com.dradara.layer.VisibleUnit;

public final class TitleFormatter {

	private TitleFormatter() {
	}

	public static String formatTitle(UnitItem<?> unitItem) {
		if (unitItem == null) {
			return null;
		}

		VisibleUnit val = unitItem.getUnit();
		if (val instanceof Layer) {
			Layer l = (Layer) val;
			final String titleProp = l.getTitle().get();
			if (titleProp != null && !titleProp.isEmpty()) {
				return titleProp;
			} else {
				// fall back to the item title with a short uid prefix
				final String uid = l.getUid();
				// The prefix is at most six characters, e.g. uid "abcdef123" gives "Name #abcdef",
				// while a shorter uid is used whole.
				return unitItem.titleProperty().get() + " #" + uid.substring(0, Math.min(6, uid.length()));
			}
		} else {
			return unitItem.titleProperty().get();
		}
	}
}
