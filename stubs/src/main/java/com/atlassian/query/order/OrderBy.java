/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query.order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ORDER BY of a query: sorts applied in turn. */
public class OrderBy {
	private final List<SearchSort> sorts;

	public OrderBy(List<SearchSort> sorts) {
		this.sorts = Collections.unmodifiableList(new ArrayList<SearchSort>(sorts));
	}

	public List<SearchSort> getSearchSorts() {
		return sorts;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (SearchSort sort : sorts) {
			text.append(text.length() == 0 ? "" : ", ").append(sort);
		}
		return text.toString();
	}
}
