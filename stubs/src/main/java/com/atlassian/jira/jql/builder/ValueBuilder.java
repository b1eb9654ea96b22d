/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.operator.Operator;

/** The value half of "field operator value". */
public class ValueBuilder {
	private final JqlClauseBuilder parent;
	private final String field;
	private final Operator operator;

	ValueBuilder(JqlClauseBuilder parent, String field, Operator operator) {
		this.parent = parent;
		this.field = field;
		this.operator = operator;
	}

	public JqlClauseBuilder string(String value) {
		return parent.add(field, operator, value);
	}

	public JqlClauseBuilder number(Long value) {
		return parent.add(field, operator, value);
	}
}
