/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.operator.Operator;

import java.util.Date;

/** The operator and value of one clause about a field; each method adds the clause and returns the clause builder. */
public class ConditionBuilder {
	private final JqlClauseBuilder parent;
	private final String field;

	ConditionBuilder(JqlClauseBuilder parent, String field) {
		this.parent = parent;
		this.field = field;
	}

	public JqlClauseBuilder eq(String value) {
		return parent.add(field, Operator.EQUALS, value);
	}

	public JqlClauseBuilder eq(Long value) {
		return parent.add(field, Operator.EQUALS, value);
	}

	public ValueBuilder eq() {
		return new ValueBuilder(parent, field, Operator.EQUALS);
	}

	public JqlClauseBuilder notEq(String value) {
		return parent.add(field, Operator.NOT_EQUALS, value);
	}

	public JqlClauseBuilder notEq(Long value) {
		return parent.add(field, Operator.NOT_EQUALS, value);
	}

	public JqlClauseBuilder in(String... values) {
		return parent.add(field, Operator.IN, (Object[]) values);
	}

	public JqlClauseBuilder in(Long... values) {
		return parent.add(field, Operator.IN, (Object[]) values);
	}

	public JqlClauseBuilder like(String text) {
		return parent.add(field, Operator.LIKE, text);
	}

	public JqlClauseBuilder isEmpty() {
		return parent.add(field, Operator.IS);
	}

	public JqlClauseBuilder isNotEmpty() {
		return parent.add(field, Operator.IS_NOT);
	}

	public JqlClauseBuilder lt(Date date) {
		return parent.add(field, Operator.LESS_THAN, date);
	}

	public JqlClauseBuilder gt(Date date) {
		return parent.add(field, Operator.GREATER_THAN, date);
	}
}
