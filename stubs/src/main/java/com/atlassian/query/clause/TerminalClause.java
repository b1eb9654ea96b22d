/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query.clause;

import com.atlassian.query.operator.Operator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * "field operator values": the field as JQL names it (project, issuetype, cf[10001] ...), values
 * that are Strings, Longs or Dates; no values with IS / IS_NOT means EMPTY.
 */
public class TerminalClause implements Clause {
	private final String name;
	private final Operator operator;
	private final List<Object> values;

	public TerminalClause(String name, Operator operator, List<?> values) {
		this.name = name;
		this.operator = operator;
		this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
	}

	public String getName() {
		return name;
	}

	public Operator getOperator() {
		return operator;
	}

	public List<Object> getValues() {
		return values;
	}

	public List<Clause> getClauses() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append(' ').append(operator.getDisplayString()).append(' ');
		if (values.isEmpty()) {
			return text.append("EMPTY").toString();
		}
		boolean list = operator == Operator.IN || operator == Operator.NOT_IN;
		text.append(list ? "(" : "");
		for (int i = 0; i < values.size(); i++) {
			text.append(i == 0 ? "" : ", ").append(format(values.get(i)));
		}
		return text.append(list ? ")" : "").toString();
	}

	private static String format(Object value) {
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof Date) {
			return "\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) value) + "\"";
		}
		return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
