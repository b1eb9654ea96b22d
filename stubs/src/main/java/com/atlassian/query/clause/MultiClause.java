/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** AND or OR over sub-clauses. */
public abstract class MultiClause implements Clause {
	private final List<Clause> clauses;

	protected MultiClause(List<? extends Clause> clauses) {
		this.clauses = Collections.unmodifiableList(new ArrayList<Clause>(clauses));
	}

	public List<Clause> getClauses() {
		return clauses;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Clause clause : clauses) {
			if (text.length() > 0) {
				text.append(' ').append(getName()).append(' ');
			}
			boolean group = clause instanceof MultiClause;
			text.append(group ? "(" : "").append(clause).append(group ? ")" : "");
		}
		return text.toString();
	}
}
