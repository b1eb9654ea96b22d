/*
 * Adds to Operation a volatile running flag, so a stop set from another thread is seen by the
 * worker, and a result map that subclasses fill and a following operation can copy. getResultMap
 * hands out the map itself, so writes through it change this operation's own record.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.zalviria.jira.plugin.synapse.model.Operation;

import java.util.LinkedHashMap;

/**
 * Background operation on the subtests of a test plan. It runs while its running flag is set, and
 * keeps what it has done so far in a result map (test case key to subtest key), so that an
 * operation started after it can go on where it stopped.
 */
public abstract class SubtestOperation extends Operation {

	private volatile boolean running = true;

	private final LinkedHashMap resultMap = new LinkedHashMap();

	public SubtestOperation(String id) {
		super(id);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Clearing the flag stops the operation before its next item.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	public LinkedHashMap getResultMap() {
		return resultMap;
	}
}
