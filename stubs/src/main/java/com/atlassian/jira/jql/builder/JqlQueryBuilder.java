/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

/**
 * Builds a Query. where() and orderBy() hand out the same builders on every call, so clauses
 * added in separate statements accumulate; newBuilder(Query) starts from a copy of the query's
 * WHERE and ORDER BY, so a later and() ANDs onto it.
 */
public class JqlQueryBuilder {
	private final JqlClauseBuilder where = new JqlClauseBuilder();
	private final JqlOrderByBuilder orderBy = new JqlOrderByBuilder();

	private JqlQueryBuilder() {
	}

	public static JqlQueryBuilder newBuilder() {
		return new JqlQueryBuilder();
	}

	public static JqlQueryBuilder newBuilder(Query query) {
		JqlQueryBuilder builder = new JqlQueryBuilder();
		if (query != null) {
			builder.where.addClause(query.getWhereClause());
			builder.orderBy.addAll(query.getOrderByClause());
		}
		return builder;
	}

	public JqlClauseBuilder where() {
		return where;
	}

	public JqlOrderByBuilder orderBy() {
		return orderBy;
	}

	public Query buildQuery() {
		return new QueryImpl(where.buildClause(), orderBy.buildOrderBy());
	}
}
