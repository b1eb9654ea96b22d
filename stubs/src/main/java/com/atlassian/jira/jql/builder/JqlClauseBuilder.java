/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The WHERE part of a JqlQueryBuilder. Clauses next to each other are ANDed; or() starts a new
 * AND-term, so AND binds before OR. A leading and() or or() (nothing before it in the group) is
 * a no-op. sub() opens a group and endsub() closes it; groups still open at the end are closed.
 */
public class JqlClauseBuilder {
	/** Open groups; each is a list of OR-terms, each term a list of ANDed clauses. */
	private final LinkedList<List<List<Clause>>> groups = new LinkedList<List<List<Clause>>>();

	JqlClauseBuilder() {
		groups.push(newGroup());
	}

	private static List<List<Clause>> newGroup() {
		List<List<Clause>> group = new ArrayList<List<Clause>>();
		group.add(new ArrayList<Clause>());
		return group;
	}

	private static boolean isEmpty(List<List<Clause>> group) {
		for (List<Clause> term : group) {
			if (!term.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static Clause build(List<List<Clause>> group) {
		List<Clause> terms = new ArrayList<Clause>();
		for (List<Clause> term : group) {
			if (term.size() == 1) {
				terms.add(term.get(0));
			} else if (term.size() > 1) {
				terms.add(new AndClause(term));
			}
		}
		if (terms.isEmpty()) {
			return null;
		}
		return terms.size() == 1 ? terms.get(0) : new OrClause(terms);
	}

	void addClause(Clause clause) {
		if (clause != null) {
			List<List<Clause>> group = groups.peek();
			group.get(group.size() - 1).add(clause);
		}
	}

	JqlClauseBuilder add(String field, Operator operator, Object... values) {
		addClause(new TerminalClause(field, operator, values == null ? new ArrayList<Object>() : Arrays.asList(values)));
		return this;
	}

	private JqlClauseBuilder in(String field, Object[] values) {
		if (values == null || values.length == 0) {
			return add(field, Operator.IN);
		}
		return values.length == 1 ? add(field, Operator.EQUALS, values[0]) : add(field, Operator.IN, values);
	}

	/** The WHERE clause so far; null when nothing was added. */
	Clause buildClause() {
		List<List<Clause>> copy = null;
		Clause inner = null;
		for (List<List<Clause>> group : groups) {
			copy = new ArrayList<List<Clause>>();
			for (List<Clause> term : group) {
				copy.add(new ArrayList<Clause>(term));
			}
			if (inner != null) {
				copy.get(copy.size() - 1).add(inner);
			}
			inner = build(copy);
		}
		return inner;
	}

	public JqlClauseBuilder and() {
		return this;
	}

	public JqlClauseBuilder or() {
		List<List<Clause>> group = groups.peek();
		if (!isEmpty(group) && !group.get(group.size() - 1).isEmpty()) {
			group.add(new ArrayList<Clause>());
		}
		return this;
	}

	public JqlClauseBuilder sub() {
		groups.push(newGroup());
		return this;
	}

	public JqlClauseBuilder endsub() {
		if (groups.size() > 1) {
			addClause(build(groups.pop()));
		}
		return this;
	}

	public JqlClauseBuilder project(String... keys) {
		return in("project", keys);
	}

	public JqlClauseBuilder project(Long... ids) {
		return in("project", ids);
	}

	public ConditionBuilder project() {
		return new ConditionBuilder(this, "project");
	}

	public JqlClauseBuilder issueType(String... idsOrNames) {
		return in("issuetype", idsOrNames);
	}

	public ConditionBuilder issueType() {
		return new ConditionBuilder(this, "issuetype");
	}

	public JqlClauseBuilder issue(String... keys) {
		return in("issue", keys);
	}

	public ConditionBuilder issue() {
		return new ConditionBuilder(this, "issue");
	}

	public JqlClauseBuilder status(String... idsOrNames) {
		return in("status", idsOrNames);
	}

	public ConditionBuilder status() {
		return new ConditionBuilder(this, "status");
	}

	public JqlClauseBuilder fixVersion(Long... ids) {
		return in("fixVersion", ids);
	}

	public JqlClauseBuilder fixVersion(String... namesOrIds) {
		return in("fixVersion", namesOrIds);
	}

	public JqlClauseBuilder component(Long... ids) {
		return in("component", ids);
	}

	public JqlClauseBuilder component(String... namesOrIds) {
		return in("component", namesOrIds);
	}

	public ConditionBuilder summary() {
		return new ConditionBuilder(this, "summary");
	}

	public ConditionBuilder description() {
		return new ConditionBuilder(this, "description");
	}

	public ConditionBuilder assignee() {
		return new ConditionBuilder(this, "assignee");
	}

	public JqlClauseBuilder assigneeUser(String userName) {
		return add("assignee", Operator.EQUALS, userName);
	}

	public ConditionBuilder reporter() {
		return new ConditionBuilder(this, "reporter");
	}

	public JqlClauseBuilder reporterUser(String userName) {
		return add("reporter", Operator.EQUALS, userName);
	}

	public ConditionBuilder created() {
		return new ConditionBuilder(this, "created");
	}

	public ConditionBuilder updated() {
		return new ConditionBuilder(this, "updated");
	}

	public ConditionBuilder resolution() {
		return new ConditionBuilder(this, "resolution");
	}

	/** The project's category (id or name). */
	public ConditionBuilder category() {
		return new ConditionBuilder(this, "category");
	}

	public ConditionBuilder customField(Long id) {
		return new ConditionBuilder(this, "cf[" + id + "]");
	}

	@Override
	public String toString() {
		Clause clause = buildClause();
		return clause == null ? "" : clause.toString();
	}
}
