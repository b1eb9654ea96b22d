/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.issue.worklog;

/** Worklog parameters with a new remaining estimate (null: adjust the estimate automatically). */
public interface WorklogNewEstimateInputParameters extends WorklogInputParameters {
	String getNewEstimate();
}
