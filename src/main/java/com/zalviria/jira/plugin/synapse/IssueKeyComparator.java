/*
 * Raw Comparator that orders Jira issues by plain string comparison of their keys, so "ABC-10"
 * sorts before "ABC-9".
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.jira.issue.Issue;

import java.util.Comparator;

final class IssueKeyComparator implements Comparator {
	
	private static int compareKeys(Issue first, Issue second) {
		Issue x = (Issue) first;
		Issue y = (Issue) second;
		int result = x.getKey().compareTo(y.getKey());
		return result;
	}
	
	@Override
	public final int compare(final Object obj0, final Object obj1) {
		// Arguments that are not Issue instances fail the cast with a ClassCastException.
		return compareKeys((Issue) obj0, (Issue) obj1);
	}
}
