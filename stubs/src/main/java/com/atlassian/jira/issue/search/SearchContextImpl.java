/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchContextImpl implements SearchContext {
	private final List<Long> projectIds;
	private final List<String> issueTypeIds;

	public SearchContextImpl(List<Long> projectIds, List<String> issueTypeIds) {
		this.projectIds = projectIds == null ? Collections.<Long>emptyList() : new ArrayList<Long>(projectIds);
		this.issueTypeIds = issueTypeIds == null ? Collections.<String>emptyList() : new ArrayList<String>(issueTypeIds);
	}

	public List<Long> getProjectIds() {
		return projectIds;
	}

	public List<String> getIssueTypeIds() {
		return issueTypeIds;
	}

	public boolean isForAnyProjects() {
		return projectIds.isEmpty();
	}

	public boolean isForAnyIssueTypes() {
		return issueTypeIds.isEmpty();
	}
}
