/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

/** A search query: a WHERE clause tree (null = every issue) and an ORDER BY; evaluated in memory. */
public interface Query {
	Clause getWhereClause();

	OrderBy getOrderByClause();

	/** The query as JQL text. */
	String getQueryString();
}
