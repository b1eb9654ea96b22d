/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.opensymphony.module.propertyset.AbstractPropertySet;
import com.opensymphony.module.propertyset.PropertyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The property set that propertyset.xml names "ofbiz": one in-memory set per (entityName,
 * entityId) from the init arguments, kept in a static store so that every getInstance call for the
 * same entity sees the same values. Each value keeps the type it was set with.
 */
public class OfbizPropertySet extends AbstractPropertySet {
	private static final Map<String, Map<String, Value>> STORE = new ConcurrentHashMap<String, Map<String, Value>>();

	private Map<String, Value> values;
	private String entity;

	/** Forgets every property set (a new host starts empty). */
	public static void clearAll() {
		STORE.clear();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void init(Map config, Map args) {
		super.init(config, args);
		Object name = args.get("entityName");
		Object id = args.get("entityId");
		if (name == null || id == null) {
			throw new IllegalArgumentException("the ofbiz property set needs entityName and entityId, got " + args);
		}
		long entityId = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
		entity = name + "#" + entityId;
		values = STORE.computeIfAbsent(entity, k -> new TreeMap<String, Value>());
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Collection getKeys(String prefix, int type) throws PropertyException {
		List<String> keys = new ArrayList<String>();
		synchronized (values) {
			for (Map.Entry<String, Value> e : values.entrySet()) {
				if ((prefix == null || e.getKey().startsWith(prefix)) && (type == 0 || e.getValue().type == type)) {
					keys.add(e.getKey());
				}
			}
		}
		return keys;
	}

	@Override
	public int getType(String key) throws PropertyException {
		synchronized (values) {
			Value value = values.get(key);
			return value == null ? 0 : value.type;
		}
	}

	@Override
	public boolean exists(String key) throws PropertyException {
		synchronized (values) {
			return values.containsKey(key);
		}
	}

	@Override
	public void remove(String key) throws PropertyException {
		synchronized (values) {
			values.remove(key);
		}
	}

	@Override
	protected void setImpl(int type, String key, Object value) throws PropertyException {
		synchronized (values) {
			values.put(key, new Value(type, value));
		}
	}

	/** The value under this key whatever type it was set with (STRING and TEXT are both strings). */
	@Override
	protected Object get(int type, String key) throws PropertyException {
		synchronized (values) {
			Value value = values.get(key);
			return value == null ? null : value.value;
		}
	}

	@Override
	public String toString() {
		return "OfbizPropertySet[" + entity + "]";
	}

	private static final class Value {
		final int type;
		final Object value;

		Value(int type, Object value) {
			this.type = type;
			this.value = value;
		}
	}
}
