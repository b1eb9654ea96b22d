/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.transport;

import java.util.HashMap;
import java.util.Map;

public class ActionParamsImpl implements ActionParams {
	private final Map<String, String[]> parameters;

	public ActionParamsImpl(Map<String, String[]> parameters) {
		this.parameters = new HashMap<String, String[]>(parameters);
	}

	public String[] getValuesForKey(String key) {
		String[] values = parameters.get(key);
		return values == null ? null : values.clone();
	}
}
