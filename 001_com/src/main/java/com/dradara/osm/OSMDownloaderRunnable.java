/*
 * Drains an IOSMTileSource's download queue on one thread. run() takes a batch with
 * takeForDownload, works through it head first until it is empty, then asks for more, and ends
 * when a batch comes back empty. A tile stays at the head until its download succeeds or it runs
 * out of attempts. Finished tiles update the source status counters and the optional progress
 * listener. The stop condition is polled before every tile.
 */
package com.dradara.osm;

import com.dradara.sdk.osm.IOSMTileEntry;
import com.dradara.sdk.osm.IOSMTileSource;
import com.dradara.sdk.osm.OSMTileSourceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSMDownloaderRunnable implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(OSMDownloaderRunnable.class);
    private static final boolean debugEnabled = Boolean.getBoolean("dradara.osm.debug");

    private final IOSMTileSource source;
    private final BooleanSupplier stopCondition;
    private final IntConsumer progressListener;
    private final ArrayList<IOSMTileEntry> pending;
    /**
     * Grows by each batch size and is written only by the run thread. Together with the pending
     * size it gives getProgress: a total of 10 with 3 pending gives progress 7.
     */
    private volatile int total;
    private volatile boolean finished;
    private volatile boolean aborted;

    public OSMDownloaderRunnable(IOSMTileSource source) {
        this(source, () -> false, null);
    }

    public OSMDownloaderRunnable(IOSMTileSource source, BooleanSupplier stopCondition) {
        this(source, stopCondition, null);
    }

    public OSMDownloaderRunnable(IOSMTileSource source, BooleanSupplier stopCondition, IntConsumer progressListener) {
        this.source = source;
        // A null stop condition becomes one that never fires, so run() ends only when the source
        // has nothing left to hand out.
        this.stopCondition = stopCondition != null ? stopCondition : () -> false;
        this.progressListener = progressListener;
        // The first batch is taken by run(), which marks the tiles as downloading and releases
        // what is left in its finally, so a runnable that never runs holds no tiles.
        this.pending = new ArrayList<>();
    }

    public int getTotal() {
        return total;
    }

    public int getRemaining() {
        return pending.size();
    }

    /**
     * Tiles processed so far (success or error). Tiles still pending are excluded.
     */
    public int getProgress() {
        return total - pending.size();
    }

    public boolean isFinished() {
        return finished;
    }

    /** True if the run was stopped or interrupted while there were still pending tiles. */
    public boolean wasAborted() {
        return aborted;
    }

    @Override
    public void run() {
        OSMTileSourceStatus st = source.getStatus();
        try {
            outer:
            while (!stopCondition.getAsBoolean()) {
                while (!pending.isEmpty()) {
                    if (stopCondition.getAsBoolean()) {
                        // Set only here and on interrupt, both with tiles still pending. A stop
                        // seen by the outer loop condition after a full drain leaves it false.
                        aborted = true;
                        return;
                    }
                    IOSMTileEntry e = pending.get(0);
                    // A head entry that must wait blocks the whole batch: the loop polls every 10
                    // ms until that entry's retry delay has passed, instead of moving on to the
                    // next tile.
                    if (e.isWaitNeedToDownload()) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            aborted = true;
                            return;
                        }
                        continue;
                    }
                    // Counts the attempt before downloading. With a maximum of 3 attempts, the
                    // fourth failure makes isErrorDownload true, and the tile is dropped as an
                    // error instead of retried.
                    e.updateLastDownloadTime();
                    boolean done;
                    try {
                        done = e.download() || e.isErrorDownload();
                    } finally {
                        // Cleared after every attempt, including when download throws.
                        setEntryDownloading(e, false);
                    }
                    if (done) {
                        pending.remove(0);
                        if (e.isErrorDownload()) {
                            st.incCounterError();
                        } else {
                            st.incCounterComplete();
                        }
                        st.decCounterWait();
                        if (progressListener != null) {
                            progressListener.accept(getProgress());
                        }
                    }
                }
                // drained: pick up any tiles queued while we were working
                IOSMTileEntry[] more = source.takeForDownload();
                // An empty batch ends the run, and finished is then set by the finally block.
                if (more.length == 0) {
                    break outer;
                }
                for (IOSMTileEntry e : more) {
                    // Marking each tile before its first attempt keeps the tile service from
                    // queueing it again while it waits in this batch.
                    setEntryDownloading(e, true);
                }
                pending.addAll(Arrays.asList(more));
                total += more.length;
                if (debugEnabled) {
                    log.debug("OSMDownloader: drained {} more tiles, total={}", more.length, total);
                }
            }
        } finally {
            finished = true;
            // release the "downloading" flag on anything we still hold, so it can be re-queued later
            for (IOSMTileEntry e : pending) {
                setEntryDownloading(e, false);
            }
        }
    }

    /**
     * Only OSMTileEntry carries this flag; other entry types pass through unchanged.
     */
    private static void setEntryDownloading(IOSMTileEntry entry, boolean value) {
        if (entry instanceof OSMTileEntry e) {
            e.setDownloading(value);
        }
    }
}
