/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package net.java.ao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A select over one entity type: an SQL where-clause with ? parameters, table aliases, joins with
 * their ON condition, an ORDER BY clause, LIMIT and OFFSET. Each builder call changes this query
 * and returns it.
 */
public class Query {
	private final String fields;
	private String whereClause;
	private Object[] whereParams = new Object[0];
	private final Map<Class<?>, String> aliases = new LinkedHashMap<Class<?>, String>();
	private final List<Join> joins = new ArrayList<Join>();
	private String orderClause;
	private int limit = -1;
	private int offset = -1;

	private Query(String fields) {
		this.fields = fields;
	}

	public static Query select() {
		return new Query("*");
	}

	public static Query select(String fields) {
		return new Query(fields);
	}

	public Query where(String clause, Object... params) {
		this.whereClause = clause;
		this.whereParams = params == null ? new Object[0] : params.clone();
		return this;
	}

	public Query alias(Class<? extends RawEntity<?>> type, String alias) {
		// A type or alias given twice just replaces or adds a map entry here; ActiveObjects' Query
		// rejects an alias that is already in use.
		aliases.put(type, alias);
		return this;
	}

	public Query join(Class<? extends RawEntity<?>> type, String on) {
		joins.add(new Join(type, on));
		return this;
	}

	public Query join(Class<? extends RawEntity<?>> type) {
		return join(type, null);
	}

	public Query order(String clause) {
		this.orderClause = clause;
		return this;
	}

	public Query limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Query offset(int offset) {
		this.offset = offset;
		return this;
	}

	public String getFields() {
		return fields;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public Object[] getWhereParams() {
		return whereParams.clone();
	}

	/** The alias given to this entity type, or null. */
	public String getAlias(Class<?> type) {
		return aliases.get(type);
	}

	public List<Join> getJoins() {
		return Collections.unmodifiableList(joins);
	}

	public String getOrderClause() {
		return orderClause;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}

	/** One joined entity type and its ON condition (null for a plain join). */
	public static final class Join {
		private final Class<? extends RawEntity<?>> type;
		private final String on;

		Join(Class<? extends RawEntity<?>> type, String on) {
			this.type = type;
			this.on = on;
		}

		public Class<? extends RawEntity<?>> getType() {
			return type;
		}

		public String getOn() {
			return on;
		}
	}
}
