/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.service;

import java.util.Collection;

/** Jira services: added by name and class, each run every delay milliseconds. */
public interface ServiceManager {
	/** The service with this name, or null. */
	JiraServiceContainer getServiceWithName(String name);

	/** Builds the service class (an AbstractService) and runs it every delay milliseconds from now on. */
	JiraServiceContainer addService(String name, Class<?> serviceClass, long delay);

	Collection<JiraServiceContainer> getServices();

	/** Stops and removes the service with this name. */
	void removeServiceByName(String name);
}
