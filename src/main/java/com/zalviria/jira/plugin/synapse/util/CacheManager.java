/*
 * Contract for a string-keyed cache: lookup, direct store and key listing.
 */
package com.zalviria.jira.plugin.synapse.util;

import java.util.Set;

public interface CacheManager {

	public  Object get(String key);

	public void put(String key, Object value);

	public Set getKeys();
}
