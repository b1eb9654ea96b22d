package com.zalviria.jira.plugin.synapse.model;

/**
 * Progress callback. Operation implements it, so an operation can receive its own progress
 * reports.
 */
public interface OperationListener {

	/**
	 * Reports the percent of work completed
	 * @param p
	 */
	public abstract void doPercent(double p);

}
