/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.operand;

/** Resolves the operands of JQL clauses; the plugin only passes it to its searchers. */
public class JqlOperandResolver {
}
