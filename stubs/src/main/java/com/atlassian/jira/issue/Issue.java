/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;

import java.sql.Timestamp;
import java.util.Collection;

import org.ofbiz.core.entity.GenericValue;

/** An issue: its system fields, and its custom field values read through the field types. */
public interface Issue {
	Long getId();

	String getKey();

	Long getNumber();

	String getSummary();

	String getDescription();

	String getEnvironment();

	IssueType getIssueTypeObject();

	Project getProjectObject();

	Long getProjectId();

	Status getStatusObject();

	String getStatusId();

	/** The resolution's id, null while the issue is unresolved. */
	String getResolutionId();

	Priority getPriorityObject();

	/**
	 * The value through the field's type (CustomField.getValue, which calls the type's
	 * getValueFromIssue); a value set on a MutableIssue and not stored yet is returned as set.
	 */
	Object getCustomFieldValue(CustomField field);

	Collection<Version> getFixVersions();

	Collection<Version> getAffectedVersions();

	Collection<ProjectComponent> getComponentObjects();

	Issue getParentObject();

	Long getParentId();

	Collection<Issue> getSubTaskObjects();

	boolean isSubTask();

	String getAssigneeId();

	User getAssignee();

	User getAssigneeUser();

	String getReporterId();

	User getReporter();

	User getReporterUser();

	Timestamp getCreated();

	Timestamp getUpdated();

	Timestamp getDueDate();

	Long getTimeSpent();

	Long getEstimate();

	Long getOriginalEstimate();

	Collection<com.atlassian.jira.issue.attachment.Attachment> getAttachments();

	GenericValue getGenericValue();
}
