/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.plugin.web;

import java.util.Map;

/** Decides whether a web fragment or panel is shown in a context. */
public interface Condition {
	/** The condition's params from the module descriptor. */
	void init(Map<String, String> params);

	boolean shouldDisplay(Map<String, Object> context);
}
