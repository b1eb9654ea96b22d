/*
 * Orders issues exactly as IssueKeyComparator does, by lexicographic comparison of the key
 * strings, so "ABC-10" sorts before "ABC-9". Arguments that are not Issue instances are rejected
 * with a ClassCastException.
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.jira.issue.Issue;

import java.util.Comparator;

final class IssueKeyComparatorAlt implements Comparator {
	
	private static int compareKeys(Issue first, Issue second) {
		Issue x = (Issue) first;
		Issue y = (Issue) second;
		int result = x.getKey().compareTo(y.getKey());
		return result;
	}
	
	@Override
	public final int compare(final Object obj0, final Object obj1) {
		return compareKeys((Issue) obj0, (Issue) obj1);
	}
}
