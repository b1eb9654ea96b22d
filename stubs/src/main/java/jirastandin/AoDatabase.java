/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.ao.Accessor;
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

/**
 * ActiveObjects on an in-memory H2 database. Each entity interface is a table: its getters and
 * setters are the columns (named from the property in upper case with underscores, or by
 * {@link Accessor}/{@link Mutator}), a property of an entity type is the column NAME_ID, and ID is
 * the auto-numbered key. Entities are dynamic proxies holding the row's values; setters change
 * them and save() writes them. Query where-clauses, joins, ORDER BY, LIMIT and OFFSET run as SQL.
 */
public class AoDatabase implements ActiveObjects {
	private static final Logger LOG = Logger.getLogger(AoDatabase.class.getName());
	private static final AtomicInteger DATABASES = new AtomicInteger();

	private final Connection connection;
	private final Map<Class<?>, EntityTable> tables = new HashMap<Class<?>, EntityTable>();

	public AoDatabase() throws SQLException {
		String url = "jdbc:h2:mem:standin-ao-" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
		this.connection = org.h2.Driver.load().connect(url, new Properties());
	}

	@SafeVarargs
	public final synchronized void migrate(Class<? extends RawEntity<?>>... entities) {
		for (Class<? extends RawEntity<?>> type : entities) {
			table(type);
		}
	}

	public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (DBParam param : params) {
			values.put(param.getField(), param.getValue());
		}
		return create(type, values);
	}

	public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
		EntityTable table = table(type);
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			columns.add(table.column(param.getKey()));
			values.add(param.getValue());
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(table.name));
		if (columns.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			StringBuilder marks = new StringBuilder();
			sql.append(" (");
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i == 0 ? "" : ", ").append(quote(columns.get(i)));
				marks.append(i == 0 ? "?" : ", ?");
			}
			sql.append(") VALUES (").append(marks).append(')');
		}
		try (PreparedStatement statement = connection.prepareStatement(sql.toString(), new String[] { "ID" })) {
			bind(statement, values.toArray());
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				keys.next();
				return load(type, keys.getInt(1));
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot create " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		if (key == null) {
			return null;
		}
		// Every key is read as a number, since ID is always an auto-numbered integer here;
		// ActiveObjects also allows other key types declared with @PrimaryKey, which this stub
		// does not look at.
		return load(type, ((Number) key).intValue());
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
		return find(type, Query.select());
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
		return find(type, Query.select().where(criteria, parameters));
	}

	public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
		EntityTable table = table(type);
		StringBuilder sql = new StringBuilder("SELECT ").append(qualifier(table, query)).append(".*");
		from(sql, table, query);
		if (query.getOrderClause() != null && !query.getOrderClause().trim().isEmpty()) {
			sql.append(" ORDER BY ").append(quoteColumns(query.getOrderClause(), columnsOf(table, query)));
		} else {
			// ActiveObjects adds no ORDER BY when the query has none; this stub always sorts such
			// results by ID.
			sql.append(" ORDER BY ").append(qualifier(table, query)).append(".\"ID\"");
		}
		if (query.getOffset() >= 0) {
			sql.append(" OFFSET ").append(query.getOffset()).append(" ROWS");
		}
		if (query.getLimit() >= 0) {
			sql.append(" FETCH NEXT ").append(query.getLimit()).append(" ROWS ONLY");
		}
		List<T> found = new ArrayList<T>();
		try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			bind(statement, query.getWhereParams());
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					found.add(proxy(type, table, rows));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot run " + sql + ": " + e.getMessage(), e);
		}
		@SuppressWarnings("unchecked")
		T[] array = (T[]) Array.newInstance(type, found.size());
		return found.toArray(array);
	}

	public <K> int count(Class<? extends RawEntity<K>> type) {
		return count(type, Query.select());
	}

	public synchronized <K> int count(Class<? extends RawEntity<K>> type, Query query) {
		EntityTable table = table(type);
		StringBuilder sql = new StringBuilder("SELECT COUNT(*)");
		from(sql, table, query);
		try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			bind(statement, query.getWhereParams());
			try (ResultSet rows = statement.executeQuery()) {
				rows.next();
				return rows.getInt(1);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot run " + sql + ": " + e.getMessage(), e);
		}
	}

	public synchronized void delete(RawEntity<?>... entities) {
		for (RawEntity<?> entity : entities) {
			if (entity == null) {
				continue;
			}
			Row row = row(entity);
			update("DELETE FROM " + quote(row.table.name) + " WHERE \"ID\" = ?", row.id);
		}
	}

	/** The table of an entity type, created on first use. */
	synchronized EntityTable table(Class<?> type) {
		EntityTable table = tables.get(type);
		if (table == null) {
			table = new EntityTable(type);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name))
					.append(" (\"ID\" INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY");
			for (Map.Entry<String, Class<?>> column : table.columns.entrySet()) {
				sql.append(", ").append(quote(column.getKey())).append(' ').append(sqlType(column.getValue()));
			}
			sql.append(')');
			update(sql.toString());
			tables.put(type, table);
			LOG.fine("ActiveObjects table " + table.name + " " + table.columns.keySet());
		}
		return table;
	}

	private void from(StringBuilder sql, EntityTable table, Query query) {
		String alias = query.getAlias(table.type);
		sql.append(" FROM ").append(quote(table.name)).append(alias == null ? "" : " " + alias);
		for (Query.Join join : query.getJoins()) {
			EntityTable joined = table(join.getType());
			String joinedAlias = query.getAlias(join.getType());
			sql.append(" JOIN ").append(quote(joined.name)).append(joinedAlias == null ? "" : " " + joinedAlias);
			String on = join.getOn();
			if (on == null) {
				on = (joinedAlias == null ? quote(joined.name) : joinedAlias) + "." + quote(joined.referenceTo(table.type))
						+ " = " + qualifier(table, query) + ".\"ID\"";
			}
			sql.append(" ON ").append(quoteColumns(on, columnsOf(table, query)));
		}
		if (query.getWhereClause() != null && !query.getWhereClause().trim().isEmpty()) {
			sql.append(" WHERE ").append(quoteColumns(query.getWhereClause(), columnsOf(table, query)));
		}
	}

	/** The column names of the queried table and its joined tables. */
	private Set<String> columnsOf(EntityTable table, Query query) {
		Set<String> columns = new LinkedHashSet<String>(table.columns.keySet());
		columns.add("ID");
		for (Query.Join join : query.getJoins()) {
			columns.addAll(table(join.getType()).columns.keySet());
		}
		return columns;
	}

	/**
	 * Quotes the bare words of an SQL fragment that name columns (USER = ? becomes "USER" = ?), so
	 * that column names which H2 reads as keywords or functions (USER, VALUE, ...) stay columns.
	 * String literals and quoted names are left as they are.
	 */
	static String quoteColumns(String sql, Set<String> columns) {
		StringBuilder out = new StringBuilder(sql.length() + 16);
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				int end = i + 1;
				while (end < sql.length()) {
					if (sql.charAt(end) == c) {
						if (end + 1 < sql.length() && sql.charAt(end + 1) == c) {
							end += 2;
							continue;
						}
						break;
					}
					end++;
				}
				end = Math.min(end + 1, sql.length());
				out.append(sql, i, end);
				i = end;
			} else if (Character.isLetter(c) || c == '_') {
				int end = i + 1;
				while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
					end++;
				}
				String word = sql.substring(i, end);
				out.append(columns.contains(word.toUpperCase()) ? quote(word.toUpperCase()) : word);
				i = end;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static String qualifier(EntityTable table, Query query) {
		String alias = query.getAlias(table.type);
		return alias == null ? quote(table.name) : alias;
	}

	private synchronized <T> T load(Class<T> type, int id) {
		EntityTable table = table(type);
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + quote(table.name) + " WHERE \"ID\" = ?")) {
			statement.setInt(1, id);
			try (ResultSet rows = statement.executeQuery()) {
				return rows.next() ? proxy(type, table, rows) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot read " + type.getSimpleName() + " " + id + ": " + e.getMessage(), e);
		}
	}

	private <T> T proxy(Class<T> type, EntityTable table, ResultSet rows) throws SQLException {
		ResultSetMetaData meta = rows.getMetaData();
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			values.put(meta.getColumnLabel(i).toUpperCase(), rows.getObject(i));
		}
		Row row = new Row(table, ((Number) values.get("ID")).intValue(), values);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, row));
	}

	private static Row row(Object entity) {
		if (entity != null && Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof Row) {
			return (Row) Proxy.getInvocationHandler(entity);
		}
		throw new IllegalArgumentException("not an entity of this store: " + entity);
	}

	private void update(String sql, Object... params) {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, params);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("cannot run " + sql + ": " + e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, sqlValue(params[i]));
		}
	}

	private static Object sqlValue(Object value) {
		if (value instanceof RawEntity) {
			return row(value).id;
		}
		if (value instanceof Date && !(value instanceof Timestamp)) {
			return new Timestamp(((Date) value).getTime());
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value;
	}

	private static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || RawEntity.class.isAssignableFrom(type)) {
			return "INTEGER";
		}
		if (type == long.class || type == Long.class) {
			return "BIGINT";
		}
		if (type == boolean.class || type == Boolean.class) {
			return "BOOLEAN";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "DOUBLE PRECISION";
		}
		if (Date.class.isAssignableFrom(type)) {
			return "TIMESTAMP";
		}
		// Strings get a VARCHAR with no length here, so values longer than the 255 characters
		// ActiveObjects allows by default are stored without error.
		return "VARCHAR";
	}

	static String quote(String identifier) {
		return '"' + identifier + '"';
	}

	/** "TestCaseSnapshot" -> "TEST_CASE_SNAPSHOT", "issueNum" -> "ISSUE_NUM". */
	static String upperUnderscore(String name) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i > 0 && Character.isUpperCase(c)) {
				char before = name.charAt(i - 1);
				boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
				if (Character.isLowerCase(before) || Character.isDigit(before) || (Character.isUpperCase(before) && nextLower)) {
					b.append('_');
				}
			}
			b.append(Character.toUpperCase(c));
		}
		return b.toString();
	}

	/** The columns of one entity interface and which method reads or writes which column. */
	static final class EntityTable {
		final Class<?> type;
		final String name;
		final Map<String, Class<?>> columns = new LinkedHashMap<String, Class<?>>();
		final Map<String, String> getters = new HashMap<String, String>();
		final Map<String, String> setters = new HashMap<String, String>();
		final Map<String, Class<?>> oneToMany = new HashMap<String, Class<?>>();

		EntityTable(Class<?> type) {
			if (!type.isInterface() || !RawEntity.class.isAssignableFrom(type)) {
				throw new IllegalArgumentException(type + " is not an entity interface");
			}
			this.type = type;
			Table table = type.getAnnotation(Table.class);
			// Table names here are AO_ plus the entity name, without the hash of the plugin key
			// that ActiveObjects puts between them, so SQL written against the real prefixed names
			// does not match.
			this.name = "AO_" + (table != null ? table.value().toUpperCase() : upperUnderscore(type.getSimpleName()));
			for (Method m : type.getMethods()) {
				if (m.getDeclaringClass() == RawEntity.class || m.getDeclaringClass() == Entity.class) {
					continue;
				}
				String method = m.getName();
				// The reverse and where attributes of @OneToMany are not read; related() takes the
				// first column of the other table whose type is this entity.
				if (m.isAnnotationPresent(OneToMany.class) && m.getReturnType().isArray()) {
					oneToMany.put(method, m.getReturnType().getComponentType());
				} else if (m.getParameterCount() == 0 && m.getReturnType() != void.class && (method.startsWith("get") || method.startsWith("is"))) {
					Accessor accessor = m.getAnnotation(Accessor.class);
					String column = accessor != null ? accessor.value().toUpperCase() : columnName(property(method), m.getReturnType());
					getters.put(method, column);
					add(column, m.getReturnType());
				} else if (m.getParameterCount() == 1 && method.startsWith("set")) {
					Mutator mutator = m.getAnnotation(Mutator.class);
					String column = mutator != null ? mutator.value().toUpperCase() : columnName(property(method), m.getParameterTypes()[0]);
					setters.put(method, column);
					add(column, m.getParameterTypes()[0]);
				}
			}
		}

		private void add(String column, Class<?> javaType) {
			if (!column.equals("ID") && !columns.containsKey(column)) {
				columns.put(column, javaType);
			}
		}

		/** The column of this table that refers to rows of the given entity type. */
		String referenceTo(Class<?> target) {
			for (Map.Entry<String, Class<?>> column : columns.entrySet()) {
				if (column.getValue() == target) {
					return column.getKey();
				}
			}
			throw new IllegalStateException(type.getSimpleName() + " has no column that refers to " + target.getSimpleName());
		}

		/** A column name as given in a DBParam or create map, checked against this table. */
		String column(String given) {
			String column = given.toUpperCase();
			if (!columns.containsKey(column)) {
				throw new IllegalArgumentException(type.getSimpleName() + " has no column " + given);
			}
			return column;
		}

		private static String property(String method) {
			return method.substring(method.startsWith("is") ? 2 : 3);
		}

		private static String columnName(String property, Class<?> javaType) {
			String column = upperUnderscore(property);
			return RawEntity.class.isAssignableFrom(javaType) ? column + "_ID" : column;
		}
	}

	/** One row behind an entity proxy: its values as read, with the ones set since then. */
	final class Row implements InvocationHandler {
		final EntityTable table;
		final int id;
		private final Map<String, Object> values;
		private final Set<String> changed = new LinkedHashSet<String>();

		Row(EntityTable table, int id, Map<String, Object> values) {
			this.table = table;
			this.id = id;
			this.values = values;
		}

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			int arity = args == null ? 0 : args.length;
			if (name.equals("getID") && arity == 0) {
				return id;
			}
			if (name.equals("save") && arity == 0) {
				save();
				return null;
			}
			if (name.equals("equals") && arity == 1) {
				return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) instanceof Row
						&& ((Row) Proxy.getInvocationHandler(args[0])).table.type == table.type
						&& ((Row) Proxy.getInvocationHandler(args[0])).id == id;
			}
			if (name.equals("hashCode") && arity == 0) {
				return table.type.hashCode() * 31 + id;
			}
			if (name.equals("toString") && arity == 0) {
				return table.type.getSimpleName() + "{ID=" + id + ", " + values + "}";
			}
			if (table.oneToMany.containsKey(name) && arity == 0) {
				return related(table.oneToMany.get(name));
			}
			if (table.getters.containsKey(name) && arity == 0) {
				return read(method.getReturnType(), values.get(table.getters.get(name)));
			}
			if (table.setters.containsKey(name) && arity == 1) {
				String column = table.setters.get(name);
				values.put(column, sqlValue(args[0]));
				changed.add(column);
				return null;
			}
			// Entity methods other than getID and save, such as getEntityManager or getEntityType,
			// end here and throw, where ActiveObjects answers them.
			throw new UnsupportedOperationException(table.type.getSimpleName() + "." + name + " is not a column accessor");
		}

		private Object related(Class<?> target) {
			synchronized (AoDatabase.this) {
				EntityTable other = table(target);
				String column = other.referenceTo(table.type);
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Object[] found = find((Class) target, Query.select().where(quote(column) + " = ?", id));
				return found;
			}
		}

		private Object read(Class<?> type, Object value) {
			if (RawEntity.class.isAssignableFrom(type)) {
				return value == null ? null : load(type, ((Number) value).intValue());
			}
			if (value == null) {
				if (type == int.class || type == long.class || type == double.class || type == float.class) {
					return type == int.class ? Integer.valueOf(0) : type == long.class ? Long.valueOf(0) : type == double.class ? Double.valueOf(0) : Float.valueOf(0);
				}
				return type == boolean.class ? Boolean.FALSE : null;
			}
			if (type == int.class || type == Integer.class) {
				return ((Number) value).intValue();
			}
			if (type == long.class || type == Long.class) {
				return ((Number) value).longValue();
			}
			if (type == double.class || type == Double.class) {
				return ((Number) value).doubleValue();
			}
			if (type == float.class || type == Float.class) {
				return ((Number) value).floatValue();
			}
			if (type == String.class) {
				return value.toString();
			}
			return value;
		}

		private void save() {
			synchronized (AoDatabase.this) {
				if (changed.isEmpty()) {
					return;
				}
				StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table.name)).append(" SET ");
				List<Object> params = new ArrayList<Object>();
				for (String column : changed) {
					sql.append(params.isEmpty() ? "" : ", ").append(quote(column)).append(" = ?");
					params.add(values.get(column));
				}
				sql.append(" WHERE \"ID\" = ?");
				params.add(id);
				update(sql.toString(), params.toArray());
				changed.clear();
				LOG.log(Level.FINEST, "saved {0}", this);
			}
		}

		@Override
		public String toString() {
			return table.type.getSimpleName() + " " + id;
		}
	}
}
