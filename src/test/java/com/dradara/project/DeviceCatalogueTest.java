/*
 * Tests a fresh project's device manager: a device's life from creation through linking and
 * unlinking a video source to deletion, and an overwriting JSON import checked by opening the
 * project file again.
 */
package com.dradara.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.dradara.sdk.SourceType;
import com.dradara.sensor.Device;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceCatalogueTest {

    @Test
    void deviceIsAddedFoundLinkedUnlinkedAndDeleted(@TempDir Path dir) {
        Project project = Projects.create(dir);
        var video = Projects.video(project);
        var devices = project.getDeviceManager();

        Device camera = devices.createDevice("GoPro", SourceType.VIDEO);
        long id = camera.getLocalId();
        // The manager and the device table both know the new device by its local id.
        assertSame(camera, devices.findDeviceByLocalId(id));
        assertEquals("GoPro", project.getDeviceDb().findById(id).getTitleAttr().get());

        // Linking stores the device id on the source; unlinking by the source's type clears it.
        devices.linkSource(video, camera);
        assertEquals(id, video.getDeviceId());

        devices.unlinkSourceOfType(video, SourceType.VIDEO);
        assertNull(video.getDeviceId());

        devices.deleteDevice(camera);
        assertNull(devices.findDeviceByLocalId(id));
        assertNull(project.getDeviceDb().findById(id));
    }

    @Test
    void overwritingImportIsStoredInTheProject(@TempDir Path dir) {
        Project project = Projects.create(dir);
        var devices = project.getDeviceManager();
        Device edge = devices.createDevice("Edge", SourceType.GPX);
        edge.getSetupTime().setZoneAndOffset("Europe/Moscow", 5000);
        // Exported while the offset is 5000, then changed to 0 and saved, so the import has a
        // value to overwrite.
        String json = devices.exportJson();
        edge.getSetupTime().setZoneAndOffset("UTC", 0);
        devices.saveDevice(edge);

        devices.importJson(json, com.dradara.project.devices.DeviceManager.MergeMode.MERGE_OVERWRITE);
        // A second Project on the same file reads from storage, so 5000 here shows the import was
        // stored, not only held in memory.
        Device stored = new Project(dir.resolve("trip.vtproj").toString()).getDeviceManager().findDeviceByLocalId(edge.getLocalId());
        assertEquals(5000L, stored.getSetupTime().getOffset().get());
    }
}
