/*
 * Offers ZoneIds in a convenience order: an optional null entry shown as localized "undetermined"
 * text, then UTC, the system default zone, other zones sharing the system zone's region, and
 * finally every remaining id alphabetically. A seen set carries across these phases so no zone
 * appears twice. The list and button cells both format entries through formatZone and bind null
 * entries to undeterminedText.
 */
package com.dradara.desktop.controls;

import com.dradara.desktop.core.MainWindow;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

public class TimeZoneComboBox extends ComboBox<ZoneId> {

	public static final String UNDETERMINED = "TimeZone.ComboBox.Undetermined";

	/**
	 * Localized label from the MainWindow singleton; cells bind to it for the null entry and for
	 * empty cells.
	 */
	final ReadOnlyStringProperty undeterminedText;

	public TimeZoneComboBox() {
		this(true);
	}

	public TimeZoneComboBox(boolean allowNone) {
		super();

		undeterminedText = MainWindow.getInstance().localizedStringProperty(UNDETERMINED);

		Set<String> seen = new HashSet<>();
		List<ZoneId> items = new ArrayList<>();

		if (allowNone) {
			// A null item stands for "no zone selected" and sorts first.
			items.add(null);
		}

		List<String> ids = new ArrayList<>(ZoneId.getAvailableZoneIds());

		Collections.sort(ids);

		items.add(ZoneId.of("UTC"));
		seen.add("UTC");

		String systemZoneId = ZoneId.systemDefault().getId();
		ZoneId systemZone = ZoneId.of(systemZoneId);
		String systemRegion = regionOf(systemZoneId);

		if (!seen.contains(systemZoneId)) {
			items.add(systemZone);
			seen.add(systemZoneId);
		}

		// zones of the system zone's region come right after the system zone
		for (String id : ids) {
			if (seen.contains(id)) {
				continue;
			}
			ZoneId zone = ZoneId.of(id);
			String region = regionOf(id);
			// With system zone "Europe/Berlin" the region is "Europe", so every other "Europe/..."
			// id follows in sorted order; a system zone without a slash has an empty region and
			// this pass adds nothing.
			if (systemRegion.length() > 0 && systemRegion.equals(region) && !seen.contains(id)) {
				items.add(zone);
				seen.add(id);
			}
		}

		for (String id : ids) {
			if (seen.contains(id)) {
				continue;
			}

			items.add(ZoneId.of(id));
		}

		setItems(FXCollections.observableArrayList(items));

		setCellFactory(listView -> new ZoneListCell(this));

		setButtonCell(new ZoneButtonCell(this));
	}

	/**
	 * Pads to two digits, e.g. 5 becomes "05" and 12 stays "12".
	 */
	private static String pad2(int n) {
		return (n < 10 ? "0" : "") + n;
	}

	/**
	 * The offset is taken at the current instant, so it reflects daylight saving in effect now;
	 * e.g. an offset of -330 minutes gives abs 330, 330/60 = 5 and 330%60 = 30, formatted as
	 * "-05:30".
	 */
	public static String formatZone(ZoneId zone) {
		if (zone == null) {
			return "";
		}
		TimeZone tz = TimeZone.getTimeZone(zone.getId());
		if (tz == null) {
			return "";
		}
		final int mins = tz.getOffset(System.currentTimeMillis()) / 1000 / 60;

		final String sign = mins >= 0 ? "+" : "-";
		final String hhmm = pad2(Math.abs(mins) / 60) + ":" + pad2(Math.abs(mins) % 60);

		return tz.getID() + " (" + sign + hhmm + ")";
	}

	private static String formatZoneName(String zoneId) {
		return formatZone(zoneId == null ? null : ZoneId.of(zoneId));
	}

	/**
	 * Returns the text before the first slash only when there is one, e.g.
	 * "America/Argentina/Cordoba" gives "America" and "UTC" gives "".
	 */
	private static String regionOf(String zoneId) {
		String[] parts = zoneId.split("/");
		return parts.length >= 2 ? parts[0] : "";
	}
}
