/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.LuceneFieldSorter;

/** Groups issues by a field's indexed values, for statistics. */
public interface StatisticsMapper<T> extends LuceneFieldSorter<T> {
}
