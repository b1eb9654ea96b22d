/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.version.Version;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/** An issue whose changes are kept until it is stored (IssueManager.updateIssue or store()). */
public interface MutableIssue extends Issue {
	void setProjectId(Long projectId);

	void setIssueTypeObject(IssueType issueType);

	void setIssueType(GenericValue issueType);

	void setSummary(String summary);

	void setDescription(String description);

	void setEnvironment(String environment);

	void setReporterId(String userName);

	void setAssigneeId(String userName);

	void setPriorityId(String priorityId);

	/** Sets the status; workflow code moves issues this way (then store()). */
	void setStatusId(String statusId);

	void setResolutionId(String resolutionId);

	void setDueDate(Timestamp dueDate);

	void setParentId(Long parentId);

	void setFixVersions(Collection<Version> versions);

	void setAffectedVersions(Collection<Version> versions);

	void setComponentObjects(Collection<ProjectComponent> components);

	void setCreated(Timestamp created);

	void setUpdated(Timestamp updated);

	void setOriginalEstimate(Long estimate);

	void setCustomFieldValue(CustomField field, Object value);

	/** Custom fields set since the issue was read, with their new values. */
	Map<String, ModifiedValue> getModifiedFields();

	/** Writes the changes: the system fields, then CustomField.updateValue for each modified custom field. */
	void store();
}
