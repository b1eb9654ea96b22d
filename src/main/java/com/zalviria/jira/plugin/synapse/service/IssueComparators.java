/*
 * Holds two stateless comparators as shared constants; BY_STATUS_AND_KEY falls back to comparator
 * when two issues have the same status name.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.issue.Issue;

import java.util.Comparator;

/**
 * Issue orderings shared by the searchers and panels.
 */
public final class IssueComparators {

	/** By key in natural order: project key, then issue number, so "ABC-9" comes before "ABC-10". */
	public static final Comparator<Issue> comparator = new Comparator<Issue>() {
		@Override
		public int compare(Issue first, Issue second) {
			String x = first.getKey();
			String y = second.getKey();
			int dashX = x.lastIndexOf('-');
			int dashY = y.lastIndexOf('-');
			// The prefix is everything before the last dash; a key with no dash has an empty
			// prefix, since Math.max turns -1 into 0.
			int result = x.substring(0, Math.max(dashX, 0)).compareTo(y.substring(0, Math.max(dashY, 0)));
			if (result != 0) {
				return result;
			}
			// When a number part does not parse, the whole keys are compared as text, so "ABC-X"
			// and "ABC-2" still get an order.
			try {
				return Long.compare(Long.parseLong(x.substring(dashX + 1)), Long.parseLong(y.substring(dashY + 1)));
			} catch (NumberFormatException e) {
				return x.compareTo(y);
			}
		}
	};

	/** By status name, then by key in natural order. */
	public static final Comparator<Issue> BY_STATUS_AND_KEY = new Comparator<Issue>() {
		@Override
		public int compare(Issue first, Issue second) {
			int result = first.getStatusObject().getName().compareTo(second.getStatusObject().getName());
			return result != 0 ? result : comparator.compare(first, second);
		}
	};

	private IssueComparators() {
	}
}
