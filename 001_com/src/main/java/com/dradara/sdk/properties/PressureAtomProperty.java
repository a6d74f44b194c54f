package com.dradara.sdk.properties;

import com.dradara.sdk.data.PressureSensorAtom;

/**
 * Свойство шаблона для типа сенсора {@link PressureSensorAtom}
 * с данными в таблице {@link #TABLE_NAME}.
 */
public class PressureAtomProperty extends SensorProperty<PressureSensorAtom> {

	public static final String TABLE_NAME = "sensors_pressure_data";

	private static final String TITLE_KEY = "Plugin.Property.pressure.title";

	public PressureAtomProperty() {
		super("pressure", PressureSensorAtom.class, TABLE_NAME);
	}

	@Override
	public String getName() {
		// getName returns "Pressure", which differs from the "pressure" id passed to super.
		return "Pressure";
	}

	@Override
	public String getTitle() {
		return localized(TITLE_KEY);
	}
}
