/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query.clause;

import java.util.List;

/** A node of a query's WHERE tree: AND, OR, or a terminal "field operator value". */
public interface Clause {
	String getName();

	List<Clause> getClauses();
}
