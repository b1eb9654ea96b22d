/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.ArrayList;
import java.util.List;

/** One page of a search's issues (a list the caller may reorder, as Jira's), and how many issues matched in all. */
public class SearchResults {
	private final List<Issue> issues;
	private final int total;
	private final int start;

	public SearchResults(List<Issue> issues, int total, PagerFilter pager) {
		this.issues = new ArrayList<Issue>(issues);
		this.total = total;
		this.start = pager == null ? 0 : pager.getStart();
	}

	public List<Issue> getIssues() {
		return issues;
	}

	public int getTotal() {
		return total;
	}

	public int getStart() {
		return start;
	}
}
