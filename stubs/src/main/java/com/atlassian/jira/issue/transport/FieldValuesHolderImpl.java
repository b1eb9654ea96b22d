/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.transport;

import java.util.HashMap;

public class FieldValuesHolderImpl extends HashMap<String, Object> implements FieldValuesHolder {
	private static final long serialVersionUID = 1L;
}
