/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.List;

/** The ORDER BY of a JqlQueryBuilder: each call adds a sort after the ones before it. */
public class JqlOrderByBuilder {
	private final List<SearchSort> sorts = new ArrayList<SearchSort>();

	JqlOrderByBuilder() {
	}

	void addAll(OrderBy orderBy) {
		if (orderBy != null) {
			sorts.addAll(orderBy.getSearchSorts());
		}
	}

	OrderBy buildOrderBy() {
		return new OrderBy(sorts);
	}

	private JqlOrderByBuilder add(String field, SortOrder order) {
		sorts.add(new SearchSort(field, order));
		return this;
	}

	/** Sorts by a field named as in JQL ("cf[10001]"); makePrimary puts it before the sorts already there. */
	public JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimary) {
		SearchSort sort = new SearchSort(fieldName, order);
		if (makePrimary) {
			sorts.add(0, sort);
		} else {
			sorts.add(sort);
		}
		return this;
	}

	public JqlOrderByBuilder issueKey(SortOrder order) {
		return add("key", order);
	}

	public JqlOrderByBuilder createdDate(SortOrder order) {
		return add("created", order);
	}

	public JqlOrderByBuilder updatedDate(SortOrder order) {
		return add("updated", order);
	}

	public JqlOrderByBuilder dueDate(SortOrder order) {
		return add("duedate", order);
	}

	public JqlOrderByBuilder status(SortOrder order) {
		return add("status", order);
	}

	public JqlOrderByBuilder summary(SortOrder order) {
		return add("summary", order);
	}

	public JqlOrderByBuilder description(SortOrder order) {
		return add("description", order);
	}

	public JqlOrderByBuilder priority(SortOrder order) {
		return add("priority", order);
	}

	public JqlOrderByBuilder assignee(SortOrder order) {
		return add("assignee", order);
	}

	public JqlOrderByBuilder reporter(SortOrder order) {
		return add("reporter", order);
	}

	public JqlOrderByBuilder component(SortOrder order) {
		return add("component", order);
	}

	public JqlOrderByBuilder fixForVersion(SortOrder order) {
		return add("fixVersion", order);
	}

	public JqlOrderByBuilder affectedVersion(SortOrder order) {
		return add("affectedVersion", order);
	}
}
