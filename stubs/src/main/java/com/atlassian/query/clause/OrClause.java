/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query.clause;

import java.util.List;

public class OrClause extends MultiClause {
	public OrClause(List<? extends Clause> clauses) {
		super(clauses);
	}

	public String getName() {
		return "OR";
	}
}
