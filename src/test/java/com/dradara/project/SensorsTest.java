/*
 * Creates a sensor of each type in TYPES for a project's video, stores three atoms for each,
 * reopens the project from disk and checks that every sensor and its atoms read back. insertAtoms
 * and load switch on the sensor's class to reach that type's data store, whose method names differ
 * by type; load also returns the store so the test can call the count and lookup methods through
 * the shared SensorAtomDb type. Each sensor gets time 1000 and duration 3000, matching the span of
 * the atoms built by atoms. The same 19 is passed to every store call.
 */
package com.dradara.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.*;
import com.dradara.sensor.*;
import com.dradara.sensor.db.SensorAtomDb;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensorsTest {

    /**
     * Each name is passed to createSensor and one sensor per entry is expected after reopening, so
     * a type added here also needs a case in both switches below.
     */
    private static final String[] TYPES = {"geo", "distance", "speed", "elevation", "slope", "wheel", "cadenc",
            "meteo", "ga", "watt", "pressure", "temperature", "tilt", "electric"};

    /** Three atoms: [1000,2000), [2000,3000), [3000,4000). */
    private static <A extends SensorAtom> A[] atoms(Supplier<A> make, IntFunction<A[]> array) {
        // The supplier lets one loop fill any atom class, and the array factory is needed because
        // Java cannot create a generic array directly.
        A[] atoms = array.apply(3);
        for (int i = 0; i < 3; i++) {
            atoms[i] = make.get();
            atoms[i].index = i;
            atoms[i].timeRaw = 1_000L * (i + 1);
            atoms[i].duration = 1_000L;
        }
        return atoms;
    }

    private static void insertAtoms(Sensor s) {
        switch (s) {
            case GeoSensor x -> x.getGeoSensorDataDb().saveAtoms(x, 19, atoms(GeoSensorAtom::new, GeoSensorAtom[]::new));
            case DistanceSensor x -> x.getDistanceSensorDataDb().insertAtoms(x, atoms(DistanceSensorAtom::new, DistanceSensorAtom[]::new));
            case SpeedSensor x -> x.getSpeedSensorDataDb().insertAtoms(x, atoms(SpeedSensorAtom::new, SpeedSensorAtom[]::new));
            case ElevationSensor x -> x.getElevationSensorDataDb().saveAtoms(x, atoms(ElevationSensorAtom::new, ElevationSensorAtom[]::new));
            case SlopeSensor x -> x.getSlopeSensorDataDb().insertAtoms(x, atoms(SlopeSensorAtom::new, SlopeSensorAtom[]::new));
            case WheelSensor x -> x.getWheelSensorDataDb().insertAtoms(x, atoms(WheelSensorAtom::new, WheelSensorAtom[]::new));
            case CadencSensor x -> x.getCadencSensorDataDb().insertAtoms(x, atoms(CadencSensorAtom::new, CadencSensorAtom[]::new));
            case MeteoSensor x -> x.getMeteoSensorDataDb().insertAtoms(x, 19, atoms(MeteoSensorAtom::new, MeteoSensorAtom[]::new));
            case GaSensor x -> x.getGaSensorDataDb().saveAtoms(x, 19, atoms(GaSensorAtom::new, GaSensorAtom[]::new));
            case WattSensor x -> x.getWattSensorDataDb().insertAtoms(x, 19, atoms(WattSensorAtom::new, WattSensorAtom[]::new));
            case PressureSensor x -> x.getPressureSensorDataDb().insertAtoms(x, atoms(PressureSensorAtom::new, PressureSensorAtom[]::new));
            case TemperatureSensor x -> x.getTemperatureSensorDataDb().insertAtoms(x, atoms(TemperatureSensorAtom::new, TemperatureSensorAtom[]::new));
            case TiltSensor x -> x.getTiltSensorDataDb().insertAtoms(x, atoms(TiltSensorAtom::new, TiltSensorAtom[]::new));
            case ElectricSensor x -> x.getElectricSensorDataDb().saveAtoms(x, atoms(ElectricSensorAtom::new, ElectricSensorAtom[]::new));
            // A sensor whose class has no case fails the test with its type name.
            default -> fail(s.getType());
        }
    }

    /** The sensor's data store, with the number of its atoms loaded back (by time range for geo). */
    private static Map.Entry<SensorAtomDb, Integer> load(Sensor s) {
        return switch (s) {
            // The geo store is read by a time range built from 2100 and 500, and one atom is
            // expected from it; the other stores are read with 0 and 10, and all three atoms are
            // expected.
            case GeoSensor x -> Map.entry(x.getGeoSensorDataDb(), x.getGeoSensorDataDb().loadAtomsByTime(x, 19, 2_100, 500).size());
            case DistanceSensor x -> Map.entry(x.getDistanceSensorDataDb(), x.getDistanceSensorDataDb().loadAtoms(x, 19, 0, 10).size());
            case SpeedSensor x -> Map.entry(x.getSpeedSensorDataDb(), x.getSpeedSensorDataDb().getAtoms(x, 19, 0, 10).size());
            case ElevationSensor x -> Map.entry(x.getElevationSensorDataDb(), x.getElevationSensorDataDb().queryAtoms(x, 19, 0, 10).size());
            case SlopeSensor x -> Map.entry(x.getSlopeSensorDataDb(), x.getSlopeSensorDataDb().loadAtoms(x, 19, 0, 10).size());
            case WheelSensor x -> Map.entry(x.getWheelSensorDataDb(), x.getWheelSensorDataDb().loadAtoms(x, 19, 0, 10).size());
            case CadencSensor x -> Map.entry(x.getCadencSensorDataDb(), x.getCadencSensorDataDb().loadAtoms(x, 19, 0, 10).size());
            case MeteoSensor x -> Map.entry(x.getMeteoSensorDataDb(), x.getMeteoSensorDataDb().listAtoms(x, 19, 0, 10).size());
            case GaSensor x -> Map.entry(x.getGaSensorDataDb(), x.getGaSensorDataDb().queryAtoms(x, 19, 0, 10).size());
            case WattSensor x -> Map.entry(x.getWattSensorDataDb(), x.getWattSensorDataDb().getAtoms(x, 19, 0, 10).size());
            case PressureSensor x -> Map.entry(x.getPressureSensorDataDb(), x.getPressureSensorDataDb().listAtoms(x, 19, 0, 10).size());
            case TemperatureSensor x -> Map.entry(x.getTemperatureSensorDataDb(), x.getTemperatureSensorDataDb().getAtoms(x, 19, 0, 10).size());
            case TiltSensor x -> Map.entry(x.getTiltSensorDataDb(), x.getTiltSensorDataDb().getAtoms(x, 19, 0, 10).size());
            case ElectricSensor x -> Map.entry(x.getElectricSensorDataDb(), x.getElectricSensorDataDb().queryAtoms(x, 19, 0, 10).size());
            // fail is generic in its return type, so it can stand as a switch-expression result;
            // it throws before returning.
            default -> fail(s.getType());
        };
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void sensorsOfEveryTypeAreStoredWithAtomsThenLoadedCountedAndSought(@TempDir Path dir) {
        Project project = Projects.create(dir);
        var video = Projects.video(project);
        var sensors = project.getSourceDb().getSensorsDb();
        for (String type : TYPES) {
            Sensor s = sensors.createSensor(video, type);
            // Time 1000 plus duration 3000 gives 4000, the end of the last atom.
            s.getTimeState().set(1_000L);
            s.getDurationState().set(3_000L);
            // Only the speed sensor gets an extra value, 42, which is checked after reopening.
            if (s instanceof SpeedSensor speed) {
                speed.getSpeedMax().set(42);
            }
            sensors.insertSensor(s);
            sensors.updateSensor(s);
            insertAtoms(s);
        }

        // The project is reopened from its file in dir rather than reusing project, so every check
        // below reads what was written to disk.
        Project reopened = Project.openProject(dir.resolve("trip.vtproj").toUri());
        var row = (com.dradara.project.model.VideoSource) reopened.getSourceDb().findByFolder(reopened.getRoot()).get(0);
        // A VideoSource node is built over the stored row of the root folder's first source, and
        // loadSensors fills its sensor list.
        var node = new VideoSource(reopened, reopened.getRoot(), row);
        reopened.getSourceDb().getSensorsDb().loadSensors(node);
        SensorList list = node.getSensorList();
        assertEquals(TYPES.length, list.size());
        assertEquals(42, ((SpeedSensor) list.getByType("speed")).getSpeedMax().get());
        // The sensor tables are registered before the loop, which looks each one up by type.
        SensorRegistry.loadAll();
        for (Sensor s : list) {
            assertEquals(3_000L, s.getDuration(), s.getType());
            var loaded = load(s);
            SensorAtomDb store = loaded.getKey();
            // Geo reads one atom and the rest three, while countAtoms must see all three for every
            // type.
            assertEquals(s instanceof GeoSensor ? 1 : 3, loaded.getValue(), s.getType());
            assertEquals(3, store.countAtoms(s, 19), s.getType());
            // Time 2500 lies in the second atom, [2000,3000), so a positive id is expected, and
            // reading that id through the type's table must give timeRaw 2000.
            long second = store.findAtomIdAt(s, 2_500, 19);
            assertTrue(second > 0, s.getType());
            // the database editor reads a row through the sensor's table by the row's id
            assertEquals(2_000L, ((SensorTable) SensorRegistry.find(s.getType())).getAtom(s, second).timeRaw, s.getType());
            // Stepping by 1 from that id is expected to give a value larger than the id itself.
            assertTrue(store.findNeighbourTime(s, second, 1, 19) > second, s.getType());
            // Time 9000 is past the last atom's end at 4000, and 0 is expected there.
            assertEquals(0, store.findAtomIdAt(s, 9_000, 19), s.getType());
        }
    }
}
