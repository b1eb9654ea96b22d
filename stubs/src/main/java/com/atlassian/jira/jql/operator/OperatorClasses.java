/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.operator;

import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Sets of operators a clause may use. */
public final class OperatorClasses {
	/** =, !=, in, not in, is and is not (EMPTY). */
	public static final Set<Operator> EQUALITY_OPERATORS_WITH_EMPTY = Collections.unmodifiableSet(EnumSet.of(Operator.EQUALS,
			Operator.NOT_EQUALS, Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT));

	private OperatorClasses() {
	}
}
