/*
 * Caches values by string key, stamping each entry with the time it was stored, and loads misses
 * through the subclass's getNewObject. get returns a stored value only while its age in
 * milliseconds is within TTL; otherwise it reloads, stores and restamps it. valueMap and timeMap
 * are parallel maps keyed alike, and both are written together on every store.
 */
package com.zalviria.jira.plugin.synapse.util;

import com.atlassian.extras.common.log.Logger;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public abstract class CacheByTimeManagerImpl implements CacheManager{

	private static final Logger.Log log = JiraComponentCache.getLogger(CacheByTimeManagerImpl.class);
	private HashMap valueMap = new HashMap();
	private HashMap timeMap = new HashMap();
	private int poolMax = 0;
	private long TTL = 0l;
	public CacheByTimeManagerImpl(int poolMax, long l){
		this.poolMax= poolMax;
		this.TTL = l;
	}
	@Override
	public Object get(String key) {
		log.debug("cache===="+key);
		if (isValid(key)) {
			return valueMap.get(key);
		} else {
			// A null load is not cached, so the next get for that key calls getNewObject again.
			Object obj = getNewObject(key);
			if (obj != null) {
				valueMap.put(key, obj);
				timeMap.put(key, new Date());
				return obj;
			} else
				return null;
		}
	}

	private boolean isValid(String key) {
		// the whole cache is dropped once it grows past poolMax
		if (valueMap.size() > poolMax) {
			// The size check only runs on a lookup, so the map can hold more than poolMax entries
			// until then; with poolMax 2, a third stored key empties both maps on the next get.
			valueMap.clear();
			timeMap.clear();
		}
		if (valueMap.containsKey(key)) {
			Date d = (Date) timeMap.get(key);
			// An entry exactly TTL milliseconds old still counts as valid; only a strictly greater
			// age makes get reload it.
			if ((System.currentTimeMillis() - d.getTime()) > TTL)
				return false;
			return true;
		}
		return false;
	}

	@Override
	public void put(String key, Object value) {
		log.debug("cahce map===="+valueMap.get(key));
		valueMap.put(key, value);
		timeMap.put(key, new Date());
		log.debug("cahce map===="+valueMap);
	}

	public abstract Object getNewObject(Object key);

	@Override
	public Set getKeys() {
		return valueMap.keySet();
	}
}
