/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.LuceneFieldSorter;

/** A searcher whose field the issues can be sorted by. */
public interface SortableCustomFieldSearcher {
	LuceneFieldSorter getSorter(CustomField customField);
}
