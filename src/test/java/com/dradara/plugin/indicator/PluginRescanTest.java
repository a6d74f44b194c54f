/*
 * Checks how a rescan reconciles already loaded plugin jars with the files now in the folder:
 * unchanged jars keep their wrap untouched, new jars are loaded and appended, deleted jars lose
 * their plugin, and a jar with a newer file time is reloaded into its existing wrap.
 */
package com.dradara.plugin.indicator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PluginRescanTest {

    @Test
    void rescanKeepsUnchangedJarsDropsGoneOnesAndLoadsNewOrChangedOnes(@TempDir Path dir) throws Exception {
        Path a = PluginRegistryTest.buildExampleJar(dir.resolve("a.jar"));
        PluginRegistry registry = new PluginRegistry();
        registry.setPluginsPaths(List.of(dir));
        registry.loadAll();
        PluginWrap kept = registry.findByUid("com.example.hello");
        // The load time shows later whether the wrap was kept or reloaded.
        long loadedAt = kept.getLoadedAtMs();

        // A byte copy of a.jar, so both jars carry the same uid.
        Path b = Files.copy(a, dir.resolve("b.jar"));
        registry.rescan();
        List<PluginWrap> wraps = new ArrayList<>();
        registry.forEach(wraps::add);
        assertEquals(3, wraps.size());
        // The kept wrap stays the same object with its original load time; the new jar's wrap
        // comes last.
        assertSame(kept, wraps.get(1));
        assertEquals(loadedAt, kept.getLoadedAtMs());
        PluginWrap added = wraps.get(2);
        assertEquals(PluginWrap.Phase.ACTIVE, added.getPhase());

        Files.delete(a);
        // Makes b.jar look changed by moving its time 5000 ms past the recorded one.
        Files.setLastModifiedTime(b, FileTime.fromMillis(added.getLastModified() + 5000));
        long session = registry.getSession();
        registry.rescan();
        // The deleted jar's wrap loses its plugin; the changed jar is reloaded into the same wrap,
        // which records the new file time, answers the uid, and the session value changes.
        assertNull(kept.getPlagin());
        assertEquals(2, registry.getPluginCount());
        assertEquals(added.getLastModified(), Files.getLastModifiedTime(b).toMillis());
        assertSame(added, registry.findByUid("com.example.hello"));
        assertNotEquals(session, registry.getSession());
    }
}
