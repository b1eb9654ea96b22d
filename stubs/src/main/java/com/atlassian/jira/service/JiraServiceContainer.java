/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.service;

import java.util.Date;

/** A service added to the ServiceManager: its name, class, delay and last run. */
public class JiraServiceContainer {
	private final long id;
	private final String name;
	private final AbstractService service;
	private final long delay;
	private volatile Date lastRun;
	private volatile String lastError;

	public JiraServiceContainer(long id, String name, AbstractService service, long delay) {
		this.id = id;
		this.name = name;
		this.service = service;
		this.delay = delay;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getServiceClass() {
		return service.getClass().getName();
	}

	public AbstractService getService() {
		return service;
	}

	/** Milliseconds between runs. */
	public long getDelay() {
		return delay;
	}

	public Date getLastRun() {
		return lastRun;
	}

	/** The failure of the last run, or null. */
	public String getLastError() {
		return lastError;
	}

	/** Runs the service once, recording the time and any failure. */
	public void run() {
		try {
			service.run();
			lastError = null;
		} catch (RuntimeException e) {
			lastError = e.toString();
			throw e;
		} finally {
			lastRun = new Date();
		}
	}
}
