/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.activeobjects.external;

import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/** The plugin's entity store: entity interfaces kept as database tables. */
public interface ActiveObjects {
	/** Creates the tables of these entity types when they do not exist yet. */
	void migrate(Class<? extends RawEntity<?>>... entities);

	<T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

	/** Creates a row with these column values (keys are column names). */
	<T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);

	/** The entity with this primary key, or null when there is no such row. */
	<T extends RawEntity<K>, K> T get(Class<T> type, K key);

	<T extends RawEntity<K>, K> T[] find(Class<T> type);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

	<K> int count(Class<? extends RawEntity<K>> type);

	<K> int count(Class<? extends RawEntity<K>> type, Query query);

	void delete(RawEntity<?>... entities);
}
