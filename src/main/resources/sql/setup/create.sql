-- Project database (.vtproj), schema version 4 of com.dradara.desktop.

CREATE TABLE sources (source_id INTEGER PRIMARY KEY AUTOINCREMENT, folder TEXT, fileName TEXT, fileExt TEXT, fileType TEXT, parseTime INTEGER, timeRaw INTEGER, duration INTEGER, timed_created INTEGER, timed_updated INTEGER);
CREATE TABLE sources_video (source_id INTEGER PRIMARY KEY, video_width INTEGER, video_height INTEGER);
CREATE TABLE sources_image (source_id INTEGER PRIMARY KEY, image_width INTEGER, image_height INTEGER);
CREATE TABLE sources_gpx (source_id INTEGER PRIMARY KEY, elementCount INTEGER, zooms INTEGER);
CREATE TABLE sources_telemiger (source_id INTEGER PRIMARY KEY, elementCount INTEGER, zooms INTEGER);

CREATE TABLE sensors (sensor_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER, sensorType TEXT, timeRaw INTEGER, duration INTEGER, zooms INTEGER, parentSensorIds TEXT, channelKey TEXT, timed_created INTEGER, timed_updated INTEGER);
CREATE TABLE sensors_geo (sensor_id INTEGER PRIMARY KEY, latMin REAL, latMax REAL, lonMin REAL, lonMax REAL);
CREATE TABLE sensors_speed (sensor_id INTEGER PRIMARY KEY, speedMax INTEGER);
CREATE TABLE sensors_distance (sensor_id INTEGER PRIMARY KEY, distance INTEGER, speedMax INTEGER);
CREATE TABLE sensors_elevation (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_slope (sensor_id INTEGER PRIMARY KEY, eleUp INTEGER, eleDown INTEGER);
CREATE TABLE sensors_temperature (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_tilt (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_watt (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_cadenc (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_wheel (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_meteo (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_pressure (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_ga (sensor_id INTEGER PRIMARY KEY);
CREATE TABLE sensors_electric (sensor_id INTEGER PRIMARY KEY);

CREATE TABLE sensors_geo_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, lat REAL, lon REAL, latDelta REAL, lonDelta REAL);
CREATE TABLE sensors_speed_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, speed INTEGER, speedDelta INTEGER);
CREATE TABLE sensors_distance_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, distance INTEGER, distanceDelta INTEGER, speed INTEGER, speedDelta INTEGER);
CREATE TABLE sensors_elevation_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, elevation INTEGER, elevationDelta INTEGER, elevationFull INTEGER);
CREATE TABLE sensors_slope_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, distance INTEGER, distanceDelta INTEGER, distanceSlope INTEGER, elevation INTEGER, elevationDelta INTEGER, eleUp INTEGER, eleUpDelta INTEGER, eleDown INTEGER, eleDownDelta INTEGER, slopeType INTEGER, slopePercent INTEGER);
CREATE TABLE sensors_temperature_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, temperature REAL, temperatureDelta REAL);
CREATE TABLE sensors_tilt_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, tiltX REAL, tiltY REAL, tiltXDelta REAL, tiltYDelta REAL);
CREATE TABLE sensors_watt_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, voltage REAL, amperage REAL);
CREATE TABLE sensors_cadenc_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, counter INTEGER, counterDelta INTEGER, rpm REAL, rpmDelta REAL);
CREATE TABLE sensors_wheel_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, counter INTEGER, counterDelta INTEGER, rpm REAL, rpmDelta REAL);
CREATE TABLE sensors_meteo_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, pressure INTEGER, temperature REAL);
CREATE TABLE sensors_pressure_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, pressure INTEGER, pressureDelta INTEGER);
CREATE TABLE sensors_ga_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, angle_x REAL, angle_y REAL);
CREATE TABLE sensors_electric_data (data_id INTEGER PRIMARY KEY AUTOINCREMENT, sensor_id INTEGER, measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, zoom INTEGER, voltage REAL, current REAL, power REAL, voltageDelta REAL, currentDelta REAL, powerDelta REAL);

CREATE TABLE devices (device_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, sourceType TEXT, tzid TEXT, offset INTEGER, matchHints TEXT, timed_created INTEGER, timed_updated INTEGER);
CREATE TABLE source_device_links (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER, sourceType TEXT, device_id INTEGER);
CREATE TABLE settings (setting_id INTEGER PRIMARY KEY AUTOINCREMENT, set_key TEXT, set_value TEXT);
CREATE TABLE mixels (mixel_id INTEGER PRIMARY KEY AUTOINCREMENT, mixelType TEXT, source_id INTEGER, mixelData TEXT, timed_created INTEGER, timed_updated INTEGER);
CREATE TABLE thumbnails (thumbnail_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER, imageData BLOB, unfinished INTEGER, timed_created INTEGER, timed_updated INTEGER);
CREATE TABLE render_log (render_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER, layerUid TEXT, layerName TEXT, displayName TEXT, filePath TEXT, width INTEGER, height INTEGER, fps REAL, format TEXT, hasAlpha INTEGER, mixelWidth INTEGER, mixelHeight INTEGER, posX INTEGER, posY INTEGER, startTime INTEGER, duration INTEGER, status TEXT, fileSize INTEGER, error TEXT, timed_created INTEGER, timed_finished INTEGER, preview BLOB);
CREATE TABLE timelines (timeline_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, startTime INTEGER, duration INTEGER, width INTEGER, height INTEGER, exportPath TEXT, notes TEXT, timed_created INTEGER, timed_updated INTEGER);
CREATE TABLE timeline_clips (clip_id INTEGER PRIMARY KEY AUTOINCREMENT, timeline_id INTEGER, render_id INTEGER, col INTEGER, enabled INTEGER, clipOffset INTEGER, trimIn INTEGER, trimOut INTEGER, speed REAL, volume REAL);
CREATE TABLE timeline_links (link_id INTEGER PRIMARY KEY AUTOINCREMENT, timeline_id INTEGER, source_id INTEGER, enabled INTEGER, rangeStart INTEGER, rangeEnd INTEGER);
