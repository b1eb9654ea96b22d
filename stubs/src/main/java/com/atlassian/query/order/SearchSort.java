/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query.order;

/** One ORDER BY field ("key", "created", "cf[10001]" ...) and its direction. */
public class SearchSort {
	private final String field;
	private final SortOrder order;

	public SearchSort(String field, SortOrder order) {
		this.field = field;
		this.order = order == null ? SortOrder.ASC : order;
	}

	public String getField() {
		return field;
	}

	public SortOrder getSortOrder() {
		return order;
	}

	@Override
	public String toString() {
		return field + " " + order;
	}
}
