/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;

import java.util.Collections;

public class QueryImpl implements Query {
	private final Clause where;
	private final OrderBy orderBy;
	private final String queryString;

	public QueryImpl(Clause where, OrderBy orderBy, String queryString) {
		this.where = where;
		this.orderBy = orderBy == null ? new OrderBy(Collections.<SearchSort>emptyList()) : orderBy;
		this.queryString = queryString;
	}

	public QueryImpl(Clause where, OrderBy orderBy) {
		this(where, orderBy, null);
	}

	public Clause getWhereClause() {
		return where;
	}

	public OrderBy getOrderByClause() {
		return orderBy;
	}

	public String getQueryString() {
		// Falls back to the built JQL; Jira's QueryImpl returns only the text it was given, which
		// may be null.
		return queryString != null ? queryString : toString();
	}

	@Override
	public String toString() {
		String text = where == null ? "" : where.toString();
		if (!orderBy.getSearchSorts().isEmpty()) {
			text += (text.isEmpty() ? "" : " ") + "ORDER BY " + orderBy;
		}
		return text;
	}
}
