/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** IssueInputParameters in two maps. */
public class IssueInputParametersImpl implements IssueInputParameters {
	private final Map<String, String> system = new LinkedHashMap<String, String>();
	private final Map<String, String[]> custom = new LinkedHashMap<String, String[]>();
	private boolean skipScreenCheck;
	private boolean retain = true;
	private Collection<String> providedFields;

	private IssueInputParameters system(String field, String value) {
		system.put(field, value);
		return this;
	}

	public IssueInputParameters setSummary(String summary) {
		return system("summary", summary);
	}

	public IssueInputParameters setDescription(String description) {
		return system("description", description);
	}

	public IssueInputParameters setPriorityId(String priorityId) {
		return system("priority", priorityId);
	}

	public IssueInputParameters setAssigneeId(String assigneeId) {
		return system("assignee", assigneeId);
	}

	public IssueInputParameters setReporterId(String reporterId) {
		return system("reporter", reporterId);
	}

	public IssueInputParameters setProjectId(Long projectId) {
		return system("project", projectId == null ? null : projectId.toString());
	}

	public IssueInputParameters setIssueTypeId(String issueTypeId) {
		return system("issuetype", issueTypeId);
	}

	public IssueInputParameters setStatusId(String statusId) {
		return system("status", statusId);
	}

	public IssueInputParameters addCustomFieldValue(Long customFieldId, String... values) {
		return addCustomFieldValue("customfield_" + customFieldId, values);
	}

	public IssueInputParameters addCustomFieldValue(String customFieldId, String... values) {
		custom.put(customFieldId, values == null ? new String[0] : values.clone());
		return this;
	}

	public String[] getCustomFieldValue(Long customFieldId) {
		return custom.get("customfield_" + customFieldId);
	}

	public Map<String, String[]> getCustomFieldValues() {
		return custom;
	}

	public Map<String, String> getSystemFieldValues() {
		return system;
	}

	public void setSkipScreenCheck(boolean skipScreenCheck) {
		this.skipScreenCheck = skipScreenCheck;
	}

	public boolean skipScreenCheck() {
		return skipScreenCheck;
	}

	/**
	 * applyDefaultValues is ignored here, while Jira uses it to fill defaults for fields that were
	 * not provided.
	 */
	public void setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean applyDefaultValues) {
		this.retain = retain;
	}

	public boolean retainExistingValuesWhenParameterNotProvided() {
		return retain;
	}

	public void setProvidedFields(Collection<String> fieldIds) {
		this.providedFields = fieldIds == null ? null : new ArrayList<String>(fieldIds);
	}

	public Collection<String> getProvidedFields() {
		return providedFields;
	}
}
