/*
 * Exercises the OSM raster tile, vector feature and place services against local HTTP servers on
 * free ports, each test with its own cache folder. Each service is configured by init and reached
 * through instance; a first lookup misses and queues work, a downloader runnable run on the test
 * thread fetches it into the cache, and a second init with the same config must serve from disk
 * with nothing queued. The Overpass stub counts requests and can reject the next ones, which
 * drives the rate-limit backoff check.
 */
package com.dradara.osm;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.sdk.osm.IOSMTileSource;
import com.dradara.sdk.osm.OSMTileSourceConfig;
import com.dradara.sdk.vector.IOSMPlaceSource;
import com.dradara.sdk.vector.IOSMVectorSource;
import com.dradara.sdk.vector.OSMFeature;
import com.dradara.sdk.vector.OSMGeometryType;
import com.dradara.sdk.vector.OSMVectorSourceConfig;
import com.dradara.sdk.vector.OSMVectorTile;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.OverpassStub;
import stubs.TileServerStub;

/** Tiles, vector features and places against the stand-in servers in stubs/; all in tile 12/2139/1440. */
class OSMDownloadTest {

    /**
     * Fresh per test, so one test's cached files never answer another's lookups.
     */
    @TempDir
    Path cache;
    OverpassStub overpass;
    HttpServer overpassServer;
    OSMVectorSourceConfig vectorConfig;

    @BeforeEach
    void startOverpass() throws Exception {
        overpass = new OverpassStub(Path.of("stubs/overpass-data.osm"));
        // Port 0 lets the system pick a free port; the URL below is built from the one actually
        // bound.
        overpassServer = overpass.start(0);
        // No request spacing or download delay, so the timing in the 429 test measures only the
        // 300 ms backoff.
        vectorConfig = OSMVectorSourceConfig.builder().cacheRoot(cache.toFile())
                .overpassUrl("http://127.0.0.1:" + overpassServer.getAddress().getPort() + "/api/interpreter")
                .requestIntervalMs(0).downloadDelayMs(0).rateLimitBackoffMs(300).build();
    }

    @AfterEach
    void stop() {
        // Stops the stub with no grace period; raster tests stop their own servers.
        overpassServer.stop(0);
    }

    @Test
    void rasterTileDownloadedThenServedFromCache() throws Exception {
        HttpServer tiles = TileServerStub.start(0);
        OSMTileSourceConfig config = OSMTileSourceConfig.builder().cacheRoot(cache.toFile())
                .urlTemplate("http://127.0.0.1:" + tiles.getAddress().getPort() + "/{z}/{x}/{y}.png").build();
        OSMTileService.init(config);
        IOSMTileSource source = OSMTileService.instance();
        // A cache miss returns a tile without an image and queues one download.
        assertNull(source.getTile(12, 2139, 1440).getImage());
        assertEquals(1, source.getQueueSize());
        // Runs the downloader synchronously on the test thread.
        new OSMDownloaderRunnable(source).run();
        // The server is gone before the second lookup, so that lookup cannot come from the
        // network.
        tiles.stop(0);
        assertTrue(Files.isRegularFile(cache.resolve("12/2139/1440.png")));

        OSMTileService.init(config);
        // A 256-px image and an empty queue after a fresh init show the tile was read from the
        // cached PNG.
        assertEquals(256, OSMTileService.instance().getTile(12, 2139, 1440).getImage().getWidth());
        assertEquals(0, OSMTileService.instance().getQueueSize());
    }

    @Test
    void truncatedTileDownloadLeavesNoFileBehind() throws Exception {
        HttpServer cut = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", ex -> {
            // Announces 1000 bytes but sends 10 and closes, so the client gets a short body.
            ex.sendResponseHeaders(200, 1000);
            ex.getResponseBody().write(new byte[10]);
            ex.getResponseBody().flush();
            ex.close();
        });
        cut.start();
        // One attempt and no delay; the partial body must not be left as a cache file.
        OSMTileService.init(OSMTileSourceConfig.builder().cacheRoot(cache.toFile())
                .urlTemplate("http://127.0.0.1:" + cut.getAddress().getPort() + "/{z}/{x}/{y}.png")
                .tileDownloadDelayMs(0).maxAttemptsPerTile(1).build());
        IOSMTileSource source = OSMTileService.instance();
        source.getTile(12, 2139, 1440);
        new OSMDownloaderRunnable(source).run();
        cut.stop(0);
        assertFalse(Files.exists(cache.resolve("12/2139/1440.png")));
    }

    @Test
    void vectorFeaturesFetchedCachedAndReadBackAfter429() throws Exception {
        OSMVectorService.init(vectorConfig);
        IOSMVectorSource source = OSMVectorService.instance();
        assertFalse(source.getFeatures(PlaceBoundaryLayerSpec.TYPE_KEY, 12, 2139, 1440).isLoaded());
        // The stub rejects the next request, so the runnable must back off and retry: two requests
        // in all and at least the 300 ms backoff from the config.
        overpass.rejectNext.set(1);
        long start = System.currentTimeMillis();
        new OSMVectorDownloaderRunnable(source).run();
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(2, overpass.requestCount());
        // Vector tiles are cached per layer, in a file named after the tile and the type key.
        assertTrue(Files.isRegularFile(cache.resolve("12/2139/1440.place-boundary.geojson")));

        OSMVectorService.init(vectorConfig);
        OSMVectorTile tile = OSMVectorService.instance().getFeatures(PlaceBoundaryLayerSpec.TYPE_KEY, 12, 2139, 1440);
        // The cached GeoJSON is read back as one polygon feature with its id, name and a
        // five-point first ring.
        assertEquals(1, tile.getFeatures().size());
        OSMFeature town = tile.getFeatures().get(0);
        assertEquals("w10", town.getId());
        assertEquals("Aubach", town.getName());
        assertEquals(OSMGeometryType.POLYGON, town.getGeometry());
        assertEquals(5, town.getCoords()[0].length);
    }

    @Test
    void placesFetchedInOneQueryAndCachedPerType() {
        OSMPlacesService.init(vectorConfig);
        IOSMPlaceSource source = OSMPlacesService.instance();
        Set<String> types = Set.of("town", "village");
        // The first lookup for several place types is empty until the download runs.
        assertTrue(source.getPlaces(12, 2139, 1440, types).getFeatures().isEmpty());
        new OSMVectorDownloaderRunnable(source).run();
        // Both types came from a single Overpass query but are cached in one file per type.
        assertEquals(1, overpass.requestCount());
        assertTrue(Files.isRegularFile(cache.resolve("12/2139/1440.place-town.geojson")));
        assertTrue(Files.isRegularFile(cache.resolve("12/2139/1440.place-village.geojson")));

        OSMPlacesService.init(vectorConfig);
        // Asking for one type after a fresh init is answered from its own cache file, with nothing
        // queued.
        OSMVectorTile tile = OSMPlacesService.instance().getPlaces(12, 2139, 1440, Set.of("village"));
        assertEquals(Set.of("Birkwil", "Dornegg"), tile.getFeatures().stream().map(OSMFeature::getName).collect(Collectors.toSet()));
        assertEquals(0, OSMPlacesService.instance().getQueueSize());
    }
}
