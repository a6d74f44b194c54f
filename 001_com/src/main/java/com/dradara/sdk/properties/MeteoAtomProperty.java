package com.dradara.sdk.properties;

import com.dradara.sdk.data.MeteoSensorAtom;

/**
 * Свойство шаблона для типа сенсора {@link MeteoSensorAtom}
 * с данными в таблице {@link #TABLE_NAME}.
 */
public class MeteoAtomProperty extends SensorProperty<MeteoSensorAtom> {

	public static final String TABLE_NAME = "sensors_meteo_data";

	private static final String TITLE_KEY = "Plugin.Property.meteo.title";

	public MeteoAtomProperty() {
		super("meteo", MeteoSensorAtom.class, TABLE_NAME);
	}

	@Override
	public String getName() {
		// getName returns "Meteo", which differs from the "meteo" id passed to super; both are
		// kept as they are.
		return "Meteo";
	}

	@Override
	public String getTitle() {
		return localized(TITLE_KEY);
	}
}
