/*
 * Runs queued operations one at a time on a daemon thread, sharing the queue's pending, working
 * and finished lists under the queue's lock. Each pass takes the next pending operation and runs
 * it outside the lock so other threads can use the queue meanwhile. It then moves the operation to
 * finished, and when nothing is pending it sleeps 200 ms and polls again.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.zalviria.jira.plugin.synapse.model.Operation;

import java.util.Date;

/**
 * The queue's worker thread: takes pending operations in order, skips cancelled ones, runs each
 * in the working list and moves it to the finished list with percent 100 and its finish date.
 */
class OperationWorker extends Thread {
	private static final long IDLE_MILLIS = 200;

	private final OperationQueue queue;

	OperationWorker(OperationQueue queue) {
		super("synapse-operation-worker");
		this.queue = queue;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			Operation operation = null;
			synchronized (queue) {
				if (!queue.pendingOperations.isEmpty()) {
					operation = queue.takeNextOperation();
					// A cancelled operation is taken off pending but never added to working or
					// finished.
					if (!operation.isCancelled()) {
						operation.setStatus(Operation.STATUS_WORK);
						queue.workingOperations.add(operation);
					}
				}
			}
			if (operation == null) {
				try {
					Thread.sleep(IDLE_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			if (operation.isCancelled()) {
				continue;
			}
			try {
				operation.run();
			} catch (Throwable t) {
				OperationQueue.LOG.error("Operation " + operation.getId() + " failed", t);
			}
			synchronized (queue) {
				queue.workingOperations.remove(operation);
				operation.setPercent(100);
				if (!operation.isCancelled()) {
					operation.setStatus(Operation.STATUS_FINISHED);
				}
				operation.setDateFinished(new Date());
				queue.finishedOperations.add(operation);
			}
		}
	}
}
