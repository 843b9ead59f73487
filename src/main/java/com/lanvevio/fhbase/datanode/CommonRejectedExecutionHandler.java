/*
 * Logs a warning for a task the executor rejects, then runs it in the submitting thread unless the
 * executor is shut down, which makes the submitter wait for that work.
 */
package com.lanvevio.fhbase.datanode;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a task that the full pool rejects in the calling thread, so that its client is still
 * answered.
 */
public class CommonRejectedExecutionHandler implements RejectedExecutionHandler {
	public static final Logger logger = LoggerFactory.getLogger(CommonRejectedExecutionHandler.class);

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		logger.warn("thread pool is full, run the task in thread {}", Thread.currentThread().getName());
		// After shutdown the task is dropped without running, and only the warning remains.
		if (!executor.isShutdown()) {
			r.run();
		}
	}
}
