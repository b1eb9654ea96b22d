/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search;

/** Sorts issues by a field's indexed values: turns an indexed value back into the field's value. */
public interface LuceneFieldSorter<T> {
	T getValueFromLuceneField(String documentValue);
}
