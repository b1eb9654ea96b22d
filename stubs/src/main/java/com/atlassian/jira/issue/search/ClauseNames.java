/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The names a field goes by in a clause: its primary name first (cf[N] for a custom field), then the others. */
public final class ClauseNames {
	private final Set<String> names = new LinkedHashSet<String>();

	public ClauseNames(String primaryName, String... otherNames) {
		names.add(primaryName);
		Collections.addAll(names, otherNames);
	}

	public Set<String> getJqlFieldNames() {
		return Collections.unmodifiableSet(names);
	}
}
