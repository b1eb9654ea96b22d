/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.configurable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The configuration form of a service: its id, the XML file that describes it, and its params. */
public class ObjectConfiguration {
	private final String id;
	private final String xmlFile;
	private final Map<String, Object> params;

	public ObjectConfiguration(String id, String xmlFile, Map<String, ?> params) {
		this.id = id;
		this.xmlFile = xmlFile;
		this.params = params == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(params);
	}

	public String getId() {
		return id;
	}

	public String getXmlFile() {
		return xmlFile;
	}

	public Map<String, Object> getParams() {
		return Collections.unmodifiableMap(params);
	}
}
