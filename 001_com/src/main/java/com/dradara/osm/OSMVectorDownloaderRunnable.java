package com.dradara.osm;

import com.dradara.sdk.osm.IDownloadable;
import com.dradara.sdk.vector.IDownloadQueueSource;
import com.dradara.sdk.vector.OSMVectorSourceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker that drains one {@link IDownloadQueueSource}. It manages {@code getTotal/getRemaining/getProgress/isFinished}
 * and can be stopped via {@code cancelCheck}; it reports to the source status on completion/error.
 */
public class OSMVectorDownloaderRunnable implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(OSMVectorDownloaderRunnable.class);

    private final IDownloadQueueSource source;
    private final BooleanSupplier cancelCheck;
    private final IntConsumer progressListener;

    /** Pause between Overpass requests, from the source config. */
    private final int requestIntervalMs;
    /** Waiting period after a 429, ms. */
    private final int rateLimitBackoffMs;

    private final ArrayList<IDownloadable> pending;
    private volatile int total;

    private volatile boolean finished;
    private volatile boolean aborted;

    /**
     * Runs without an external stop signal; stops when the source gives no more entries.
     *
     * @param source queue source of the service.
     */
	public OSMVectorDownloaderRunnable(IDownloadQueueSource source) {
		this(source, () -> false, null);
	}

    /**
     * Runs until the external stop signal is set.
     *
     * @param source queue source of the service.
     * @param cancelCheck external stop flag; when it returns true, the cycle ends with abort.
     */
    public OSMVectorDownloaderRunnable(IDownloadQueueSource source, BooleanSupplier cancelCheck) {
        this(source, cancelCheck, null);
    }

    /**
     * @param source queue source.
     * @param cancelCheck external stop flag; when it returns true, the cycle ends with abort.
     * @param progressListener optional progress callback (value = current getProgress()).
     */
    public OSMVectorDownloaderRunnable(IDownloadQueueSource source, BooleanSupplier cancelCheck,
                                       IntConsumer progressListener) {
        this.source = source;
        // A null stop check is replaced so run() can call it without a null test.
        this.cancelCheck = cancelCheck != null ? cancelCheck : () -> false;
        this.progressListener = progressListener;
        this.requestIntervalMs = source.getConfig().getRequestIntervalMs();
        this.rateLimitBackoffMs = source.getConfig().getRateLimitBackoffMs();
        // The first batch is taken by run(), which marks each entry queued and unmarks what is
        // left in its finally, so a runnable that never runs holds no entries.
        this.pending = new ArrayList<>();
    }

    public int getTotal() {
        return total;
    }

    public int getRemaining() {
        return pending.size();
    }

    /**
     * Completed plus errored entries in this run; total only grows and pending only shrinks
     * between batches, so this value never decreases.
     */
    public int getProgress() {
        return total - pending.size();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean wasAborted() {
        return aborted;
    }

    @Override
    public void run() {
        final var status = source.getStatus();
        try {
            // The outer loop refills pending from the source after each batch, so the worker keeps
            // running until the source is empty or a stop is requested.
            while(!cancelCheck.getAsBoolean()){
                // the main cycle: draining the local queue,
                while (!pending.isEmpty()) {
                    if (cancelCheck.getAsBoolean()) {
                        aborted = true;
                        return;
                    }

                    // The head entry is only removed once it counts as downloaded, so a failed or
                    // rate-limited entry is retried before anything behind it.
                    final IDownloadable entry = pending.get(0);
                    // An entry still inside its download delay holds the whole queue; the 10 ms
                    // sleep keeps this wait from spinning.
                    if (entry.isWaitNeedToDownload()) {
                        if (sleepInterruptible(10)) { aborted = true; return; }
                        continue;
                    }

                    // This counts an attempt before the call, so isErrorDownload can turn true
                    // after this download and end the retries.
                    entry.updateLastDownloadTime();
                    boolean downloaded = true;
                    try {
                        // An entry past its attempt limit counts as done, so it leaves the queue
                        // and is counted as an error, not retried forever.
                        downloaded = entry.download() || entry.isErrorDownload();
                    } catch (OverpassRateLimitException ex) {
                        // rate limit: the item remains in the queue and will be tried again.
                        log.info("OSM vector rate limited (429), backoff {} ms", rateLimitBackoffMs);
                        downloaded = false;
                        if (sleepInterruptible(rateLimitBackoffMs)) { aborted = true; return; }
                    } finally {
                        // The queued flag is cleared after every attempt, including a failed one.
                        setEntryDownloading(entry, false);
                    }

                    if (downloaded) {
                        pending.remove(0);
                        if (entry.isErrorDownload()) {
                            status.incCounterError();
                        } else {
                            status.incCounterComplete();
                        }
                        // Each removed entry balances one incCounterWait made when it was put on
                        // the download queue.
                        status.decCounterWait();
                        if (progressListener != null) {
                            progressListener.accept(getProgress());
                        }
                        // Interval between requests, after a finished one;
                        // after a 429 the backoff above has already waited.
                        if (requestIntervalMs > 0
                                && sleepInterruptible(requestIntervalMs)) {
                            aborted = true;
                            return;
                        }
                    }
                }

                // local queue is empty: requesting new tiles from the source.
                IDownloadable[] fresh = source.takeForDownload();
                // The worker ends here when the source has nothing more, which also sets finished.
                if (fresh.length == 0) {
                    return; // no more requests
                }
                for (IDownloadable e : fresh) {
                    // Entries are marked queued before they join pending, so getFeatures does not
                    // put them on the download queue again.
                    setEntryDownloading(e, true);
                }
                pending.addAll(Arrays.asList(fresh));
                total += fresh.length;
            }
        } finally {
            // This runs on every exit, including abort and exceptions; entries left in pending are
            // unmarked so a later request can queue them again.
            finished = true;
            for (IDownloadable e : pending) {
                setEntryDownloading(e, false);
            }
        }
    }

    /** Interrupt-safe sleep; returns true if the thread is interrupted. */
    private boolean sleepInterruptible(int ms) {
        try {
            Thread.sleep(ms);
            return false;
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so code after the worker still sees it.
            Thread.currentThread().interrupt();
            return true;
        }
    }

    /**
     * Only OSMVectorEntry has a queued flag; other IDownloadable types are left as they are.
     */
    private static void setEntryDownloading(IDownloadable entry, boolean value) {
        if (entry instanceof OSMVectorEntry vectorEntry) {
            vectorEntry.setQueued(value);
        }
    }
}
