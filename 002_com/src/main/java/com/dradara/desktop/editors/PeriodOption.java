/*
 * Edits a Period as two parts: a TimeValueItem for its start, shown in a given time zone, and a
 * DurationPropertyItem for its duration. The editors are the two parts' lists joined, time first,
 * while the group reports the whole Period as its single state.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.StringProperty;

import org.cydebex.core.state.Period;
import org.cydebex.core.state.StateList;

import com.dradara.desktop.settings4.AppSettings;

public final class PeriodOption extends ValueGroupEditor {

	public static final String periodKey = "period";

	private final Period period;
	private final TimeValueItem timeDisplay;
	private final DurationPropertyItem durationDisplay;

	public PeriodOption(Period period, String timeZoneId) {
		super();
		this.period = period;
		timeDisplay = new TimeValueItem(period.getStart(), timeZoneId);
		durationDisplay = new DurationPropertyItem(period.getDuration());
	}

	private PeriodOption(Period period) {
		// Uses the zone selected in the app settings, read once when the option is built.
		this(period, AppSettings.selectedZoneIdProperty().get().getId());
	}

	private PeriodOption(String timeZoneId) {
		this(new Period(), timeZoneId);
	}

	public final Period getPeriod() {
		return period;
	}
	
	public final StringProperty timeZoneIdProperty() {
		return getTimeDisplay().timeZoneIdProperty();
	}

	public final TimeValueItem getTimeDisplay() {
		return timeDisplay;
	}

	public final DurationPropertyItem getDurationDisplay() {
		return durationDisplay;
	}

	@Override
	protected final ValueEditor[] createEditors() {
		return concat(timeDisplay.createEditors(), durationDisplay.createEditors());
	}

	@Override
	protected final StateList createStates() {
		return new StateList(getPeriod());
	}
}
