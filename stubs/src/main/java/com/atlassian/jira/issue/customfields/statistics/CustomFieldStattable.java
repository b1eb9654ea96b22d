/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;

/** A searcher whose field the issues can be counted by. */
public interface CustomFieldStattable {
	StatisticsMapper getStatisticsMapper(CustomField customField);
}
