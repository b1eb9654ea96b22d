/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.worklog.Worklog;

/** A validated worklog, not yet stored. */
public interface WorklogResult {
	Worklog getWorklog();

	/** The remaining estimate to set (seconds), or null to reduce it by the time spent. */
	Long getNewEstimate();
}
