/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.worklog.Worklog;

public interface WorklogService {
	/** Checks the parameters (issue, a positive time spent); null with errors in the context when they fail. */
	WorklogResult validateCreate(JiraServiceContext context, WorklogNewEstimateInputParameters parameters);

	/** Stores the worklog, adds it to the issue's time spent and lowers the remaining estimate. */
	Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext context, WorklogResult result, boolean dispatchEvent);
}
