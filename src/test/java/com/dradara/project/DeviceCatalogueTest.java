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
        assertSame(camera, devices.findDeviceByLocalId(id));
        assertEquals("GoPro", project.getDeviceDb().findById(id).getTitleAttr().get());

        devices.linkSource(video, camera);
        assertEquals(id, video.getDeviceId());

        devices.unlinkSourceOfType(video, SourceType.VIDEO);
        assertNull(video.getDeviceId());

        devices.deleteDevice(camera);
        assertNull(devices.findDeviceByLocalId(id));
        assertNull(project.getDeviceDb().findById(id));
    }
}
