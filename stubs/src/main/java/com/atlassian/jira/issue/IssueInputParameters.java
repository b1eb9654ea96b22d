/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue;

import java.util.Collection;
import java.util.Map;

/** The field values an IssueService update or create is asked to set, as strings. */
public interface IssueInputParameters {
	IssueInputParameters setSummary(String summary);

	IssueInputParameters setDescription(String description);

	IssueInputParameters setPriorityId(String priorityId);

	IssueInputParameters setAssigneeId(String assigneeId);

	IssueInputParameters setReporterId(String reporterId);

	IssueInputParameters setProjectId(Long projectId);

	IssueInputParameters setIssueTypeId(String issueTypeId);

	IssueInputParameters setStatusId(String statusId);

	/** Values for the custom field with this numeric id (option ids for option fields). */
	IssueInputParameters addCustomFieldValue(Long customFieldId, String... values);

	/** Values for the custom field "customfield_N". */
	IssueInputParameters addCustomFieldValue(String customFieldId, String... values);

	String[] getCustomFieldValue(Long customFieldId);

	/** Custom field values keyed "customfield_N". */
	Map<String, String[]> getCustomFieldValues();

	/** System fields set, keyed by field name, with their string values (a null clears). */
	Map<String, String> getSystemFieldValues();

	void setSkipScreenCheck(boolean skipScreenCheck);

	boolean skipScreenCheck();

	void setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean applyDefaultValues);

	boolean retainExistingValuesWhenParameterNotProvided();

	void setProvidedFields(Collection<String> fieldIds);

	Collection<String> getProvidedFields();
}
