/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JQL text into the same clause tree JqlQueryBuilder builds, for saved filters typed by a
 * user: "field op value" clauses (= != ~ < <= > >= in, not in, is EMPTY, is not EMPTY), AND
 * (binding first), OR, parentheses, and ORDER BY field [ASC|DESC], ... Values are words, numbers
 * or quoted strings; dates "yyyy-MM-dd [HH:mm]", or relative to now ("-2d", "1w", "now()").
 */
public final class JqlParser {
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|!~|<=|>=|[=~<>(),]|[^\\s\"'=!~<>(),]+)");
	private static final Pattern RELATIVE = Pattern.compile("([-+]?\\d+)\\s*([wdhm])");

	private final List<String> tokens = new ArrayList<String>();
	private final List<Boolean> quoted = new ArrayList<Boolean>();
	private int position;

	private JqlParser(String jql) {
		Matcher matcher = TOKEN.matcher(jql);
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			String token = matcher.group(1);
			boolean isQuoted = token.startsWith("\"") || token.startsWith("'");
			tokens.add(isQuoted ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token);
			quoted.add(isQuoted);
			end = matcher.end();
		}
		if (!jql.substring(end).trim().isEmpty()) {
			throw new IllegalArgumentException("cannot read the JQL from: " + jql.substring(end).trim());
		}
	}

	public static Query parse(String jql) {
		JqlParser parser = new JqlParser(jql == null ? "" : jql);
		Clause where = null;
		if (parser.more() && !parser.isKeyword("order")) {
			where = parser.or();
		}
		List<SearchSort> sorts = new ArrayList<SearchSort>();
		if (parser.more()) {
			parser.expectKeyword("order");
			parser.expectKeyword("by");
			do {
				String field = known(parser.next("a field to order by"));
				SortOrder order = SortOrder.ASC;
				if (parser.isKeyword("asc") || parser.isKeyword("desc")) {
					order = SortOrder.valueOf(parser.next("ASC or DESC").toUpperCase(Locale.ROOT));
				}
				sorts.add(new SearchSort(field, order));
			} while (parser.accept(","));
		}
		if (parser.more()) {
			throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.position) + "' in the JQL");
		}
		return new QueryImpl(where, new OrderBy(sorts), jql == null ? "" : jql.trim());
	}

	private static String known(String field) {
		if (!IssueSearch.FIELDS.contains(field.toLowerCase(Locale.ROOT)) && JqlCustomFieldId.parseId(field) == null) {
			throw new IllegalArgumentException("the stand-in does not search the field '" + field + "'");
		}
		return field;
	}

	private boolean more() {
		return position < tokens.size();
	}

	private boolean isKeyword(String word) {
		return more() && !quoted.get(position) && tokens.get(position).equalsIgnoreCase(word);
	}

	private boolean accept(String word) {
		if (isKeyword(word)) {
			position++;
			return true;
		}
		return false;
	}

	private void expectKeyword(String word) {
		if (!accept(word)) {
			throw new IllegalArgumentException("expected " + word.toUpperCase(Locale.ROOT) + (more() ? " at '" + tokens.get(position) + "'" : " at the end"));
		}
	}

	private String next(String what) {
		if (!more()) {
			throw new IllegalArgumentException("expected " + what + " at the end of the JQL");
		}
		return tokens.get(position++);
	}

	private Clause or() {
		List<Clause> terms = new ArrayList<Clause>();
		terms.add(and());
		while (accept("or")) {
			terms.add(and());
		}
		return terms.size() == 1 ? terms.get(0) : new OrClause(terms);
	}

	private Clause and() {
		List<Clause> terms = new ArrayList<Clause>();
		terms.add(primary());
		while (accept("and")) {
			terms.add(primary());
		}
		return terms.size() == 1 ? terms.get(0) : new AndClause(terms);
	}

	private Clause primary() {
		if (accept("(")) {
			Clause inner = or();
			expectKeyword(")");
			return inner;
		}
		String field = known(next("a field"));
		String op = next("an operator after " + field).toLowerCase(Locale.ROOT);
		if ("is".equals(op)) {
			boolean not = accept("not");
			if (!accept("empty") && !accept("null")) {
				throw new IllegalArgumentException("expected EMPTY after IS" + (not ? " NOT" : ""));
			}
			return new TerminalClause(field, not ? Operator.IS_NOT : Operator.IS, new ArrayList<Object>());
		}
		if ("not".equals(op)) {
			expectKeyword("in");
			return new TerminalClause(field, Operator.NOT_IN, list());
		}
		if ("in".equals(op)) {
			return new TerminalClause(field, Operator.IN, list());
		}
		Operator operator;
		switch (op) {
		case "=":
			operator = Operator.EQUALS;
			break;
		case "!=":
			operator = Operator.NOT_EQUALS;
			break;
		case "~":
			operator = Operator.LIKE;
			break;
		case "<":
			operator = Operator.LESS_THAN;
			break;
		case "<=":
			operator = Operator.LESS_THAN_EQUALS;
			break;
		case ">":
			operator = Operator.GREATER_THAN;
			break;
		case ">=":
			operator = Operator.GREATER_THAN_EQUALS;
			break;
		default:
			throw new IllegalArgumentException("the stand-in does not know the operator '" + op + "'");
		}
		if (operator == Operator.EQUALS && (isKeyword("empty") || isKeyword("null"))) {
			position++;
			return new TerminalClause(field, Operator.IS, new ArrayList<Object>());
		}
		return new TerminalClause(field, operator, Arrays.asList((Object) value()));
	}

	private List<Object> list() {
		List<Object> values = new ArrayList<Object>();
		if (!accept("(")) {
			values.add(value());
			return values;
		}
		do {
			values.add(value());
		} while (accept(","));
		expectKeyword(")");
		return values;
	}

	private String value() {
		String value = next("a value");
		if (!quoted.get(position - 1) && accept("(")) {
			expectKeyword(")");
			value += "()";
		}
		return value;
	}

	/** A date: "yyyy-MM-dd", "yyyy/MM/dd", either with " HH:mm", "now()", or an offset from now ("-2d", "1w 2d", "-3h"). */
	public static Date date(String text) {
		String value = text.trim();
		if (value.equalsIgnoreCase("now()")) {
			return new Date();
		}
		for (String format : new String[] { "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd" }) {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			try {
				if (value.length() == format.length()) {
					return parser.parse(value);
				}
			} catch (ParseException e) {
				// try the next form
			}
		}
		Matcher matcher = RELATIVE.matcher(value.toLowerCase(Locale.ROOT));
		long millis = 0;
		int end = 0;
		boolean negative = value.startsWith("-");
		while (matcher.find()) {
			long amount = Math.abs(Long.parseLong(matcher.group(1)));
			String unit = matcher.group(2);
			millis += amount * ("w".equals(unit) ? 7 * 86400000L : "d".equals(unit) ? 86400000L : "h".equals(unit) ? 3600000L : 60000L);
			end = matcher.end();
		}
		if (end == 0 || !value.substring(end).trim().isEmpty()) {
			throw new IllegalArgumentException("not a date: " + text);
		}
		return new Date(System.currentTimeMillis() + (negative ? -millis : millis));
	}
}
