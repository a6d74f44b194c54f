/*
 * Debounced autosave of a source node group into the project's mixel store. A daemon thread polls
 * the group's session counter, and each change restarts a quiet period. Once the counter has
 * stayed the same for the delay, the whole group is written as JSON into the mixel record found
 * for the source node and name, or into a new one. stop ends the thread and writes any change
 * still waiting. The lastSession and pendingSince fields are only read and written under this
 * object's monitor.
 */
package com.dradara.desktop.mixel;

import com.dradara.desktop.SourceNodeGroup;
import com.dradara.project.Project;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.db.MixelProvider;
import com.dradara.project.model.Mixel;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MixelAutoSaver {

	private static final Logger logger = LoggerFactory.getLogger(MixelAutoSaver.class);

	private static final long POLL_INTERVAL_MS = 50;

	private static final long SAVE_DELAY_MS = 500;

	private final Project project;
	private final SourceNodeGroup session;
	private final SourceNode mixelRef;
	private final String mixelName;
	private final long delayMs;

	private Thread saverThread;
	private volatile boolean running;

	private long lastSession;
	/**
	 * Time in ms of the last seen session change; 0 means no save is waiting.
	 */
	private long pendingSince;

	public MixelAutoSaver(Project project, SourceNodeGroup session, SourceNode mixelRef, String mixelName) {
		this(project, session, mixelRef, mixelName, SAVE_DELAY_MS);
	}

	private MixelAutoSaver(Project project, SourceNodeGroup session, SourceNode mixelRef, String mixelName, long delayMs) {
		this.project = project;
		this.session = session;
		this.mixelRef = mixelRef;
		this.mixelName = mixelName;
		this.delayMs = delayMs;
	}

	public synchronized void start() {
		if (running) {
			return;
		}

		running = true;
		// Taking the current counter as the baseline means state present at start is not saved
		// until it changes.
		lastSession = session.getSession();
		pendingSince = 0;

		saverThread = new Thread(this::runLoop, "MixelAutoSaver-" + mixelName + "-" + ((ProjectItem) mixelRef).getId());
		saverThread.setDaemon(true);
		saverThread.start();
	}

	public synchronized void stop() {
		running = false;

		if (saverThread != null) {
			saverThread.interrupt();
			saverThread = null;
		}

		// Flush a pending save synchronously
		flushIfPending();
	}

	private synchronized void flushIfPending() {
		if (pendingSince == 0) {
			return;
		}
		save();
		pendingSince = 0;
	}

	private void runLoop() {
		while (running) {
			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				// stop() called interrupt
				return;
			}

			checkSession();
		}
	}

	private synchronized void checkSession() {
		final long current = session.getSession();

		if (current != lastSession) {
			lastSession = current;
			// A change seen at 1000 ms with none after it is saved on the first poll at or past
			// 1500 ms; a further change before then moves the start to its own time.
			pendingSince = System.currentTimeMillis();
			return;
		}

		if (pendingSince == 0) {
			return;
		}

		if (System.currentTimeMillis() - pendingSince >= delayMs) {
			save();
			pendingSince = 0;
		}
	}

	private void save() {
		try {
			synchronized (session) {
				final MixelProvider provider = project.getMixelModelDb();

				Mixel mixel =
						provider.findByType(mixelRef, mixelName);
				if (mixel == null) {
					mixel =
							new Mixel(mixelRef, mixelName);
				}

				final JSONObject json = session.toJSON();
				((Attr) mixel.getDataAttr()).set(json.toString());

				provider.save(mixel);
			}
		} catch (Exception e) {
			// Errors are only logged, and callers still clear pendingSince, so a failed write is
			// not retried until the session changes again.
			logger.error(
					"Failed to autosave mixel ({}, source={}): {}",
					mixelName, ((ProjectItem) mixelRef).getId(), e.getMessage(), e
			);
		}
	}
}
