/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query.operator;

/** The operators of the JQL clauses the stand-in evaluates. */
public enum Operator {
	EQUALS("="), NOT_EQUALS("!="), IN("in"), NOT_IN("not in"), LIKE("~"), IS("is"), IS_NOT("is not"),
	LESS_THAN("<"), LESS_THAN_EQUALS("<="), GREATER_THAN(">"), GREATER_THAN_EQUALS(">=");

	private final String display;

	Operator(String display) {
		this.display = display;
	}

	public String getDisplayString() {
		return display;
	}
}
