/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.query.ActualValueCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

/** A searcher's clause validator, query factory, context factory, operators and data type. */
public class SimpleCustomFieldClauseContextHandler implements CustomFieldSearcherClauseHandler {
	/**
	 * Nothing reads these back in this stub; Jira's handler gives out its validator, query factory
	 * and context factory.
	 */
	private final ClauseValidator validator;
	private final ActualValueCustomFieldClauseQueryFactory queryFactory;
	private final ClauseContextFactory contextFactory;
	private final Set<Operator> operators;
	private final Class<?> dataType;

	public SimpleCustomFieldClauseContextHandler(ClauseValidator validator, ActualValueCustomFieldClauseQueryFactory queryFactory,
			ClauseContextFactory contextFactory, Set<Operator> operators, Class<?> dataType) {
		this.validator = validator;
		this.queryFactory = queryFactory;
		this.contextFactory = contextFactory;
		this.operators = operators;
		this.dataType = dataType;
	}
}
