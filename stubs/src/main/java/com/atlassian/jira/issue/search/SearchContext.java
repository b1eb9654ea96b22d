/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search;

import java.util.List;

/** The projects and issue types a search is about (empty lists: any). */
public interface SearchContext {
	List<Long> getProjectIds();

	List<String> getIssueTypeIds();

	boolean isForAnyProjects();

	boolean isForAnyIssueTypes();
}
