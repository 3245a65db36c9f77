package com.calvodex.itom.scheduler;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named pool of threads that runs each task at the time it is scheduled for.
 */
public class Scheduler {

	private final String name;
	private final int threads;
	private ScheduledThreadPoolExecutor executor;

	private Scheduler(String name, int threads) {
		this.name = name;
		// A count below 1 becomes 1.
		this.threads = Math.max(1, threads);
	}

	public static Scheduler createScheduler(String name, int threads) {
		return new Scheduler(name, threads);
	}

	/**
	 * Must run before scheduleTask, since executor is null until then. Daemon threads keep no JVM
	 * alive and are named like "name-1".
	 */
	public synchronized void start() {
		AtomicInteger count = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(threads, r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Runs the task at the given time in milliseconds, at once when that time is past.
	 */
	public synchronized void scheduleTask(Runnable task, long timeMillis) {
		try {
			// For example, a time 5000 ms ahead gives a delay of 5000. A past time gives 0, so the
			// task runs at once.
			executor.schedule(task, Math.max(0, timeMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException ex) {
			// After stopThis the task is logged and dropped, not thrown.
			Logger.getLogger("rcout").log(Level.INFO, "Scheduler " + name + " is stopped, task not taken: " + task);
		}
	}

	/**
	 * Takes no more tasks and ends the threads.
	 */
	public synchronized void stopThis() {
		if (executor != null) {
			// Interrupts running tasks and drops the queued ones.
			executor.shutdownNow();
		}
	}
}
