/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfiguration;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/** A Jira service: the ServiceManager runs it every delay milliseconds. */
public abstract class AbstractService {
	private String name;
	private PropertySet properties;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Called once before the first run with the service's own properties. */
	public void init(PropertySet properties) {
		this.properties = properties;
	}

	public PropertySet getProperties() {
		return properties;
	}

	public abstract void run();

	public void destroy() {
	}

	public abstract ObjectConfiguration getObjectConfiguration();

	protected ObjectConfiguration getObjectConfiguration(String id, String xmlFile, Map<String, ?> params) {
		return new ObjectConfiguration(id, xmlFile, params);
	}
}
