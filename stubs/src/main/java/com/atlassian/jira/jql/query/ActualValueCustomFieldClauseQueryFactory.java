/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.SimpleIndexValueConverter;

/** Queries a custom field's document fields for a clause's values as they are. */
public class ActualValueCustomFieldClauseQueryFactory {
	/**
	 * The arguments are only stored; unlike Jira's factory, no query is built here.
	 */
	private final String documentConstant;
	private final JqlOperandResolver operandResolver;
	private final SimpleIndexValueConverter indexValueConverter;
	private final boolean supportsRelational;

	public ActualValueCustomFieldClauseQueryFactory(String documentConstant, JqlOperandResolver operandResolver,
			SimpleIndexValueConverter indexValueConverter, boolean supportsRelational) {
		this.documentConstant = documentConstant;
		this.operandResolver = operandResolver;
		this.indexValueConverter = indexValueConverter;
		this.supportsRelational = supportsRelational;
	}
}
