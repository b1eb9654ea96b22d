/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * The stand-in's issue. IssueStore keeps one as the stored row of each issue and hands out copies;
 * a copy's changes reach the store only through store() (IssueManager.updateIssue). Custom field
 * values are not kept here: they are read through CustomField.getValue, and values set with
 * setCustomFieldValue wait in getModifiedFields() until the issue is created or stored.
 */
public class StandInIssue implements MutableIssue {
	private final IssueStore issues;
	Long id;
	String key;
	Long number;
	Long projectId;
	String issueTypeId;
	String summary;
	String description;
	String environment;
	String statusId;
	String priorityId;
	String resolutionId;
	String assigneeId;
	String reporterId;
	Timestamp created;
	Timestamp updated;
	Timestamp dueDate;
	Long parentId;
	Long originalEstimate;
	Long estimate;
	Long timeSpent;
	List<Version> fixVersions = new ArrayList<Version>();
	List<Version> affectedVersions = new ArrayList<Version>();
	List<ProjectComponent> components = new ArrayList<ProjectComponent>();
	private final Map<String, ModifiedValue> modified = new LinkedHashMap<String, ModifiedValue>();
	private final Map<String, CustomField> modifiedFields = new LinkedHashMap<String, CustomField>();

	StandInIssue(IssueStore issues) {
		this.issues = issues;
	}

	/** A copy of the system fields (no pending custom field values). */
	StandInIssue copy() {
		StandInIssue c = new StandInIssue(issues);
		c.id = id;
		c.key = key;
		c.number = number;
		c.projectId = projectId;
		c.issueTypeId = issueTypeId;
		c.summary = summary;
		c.description = description;
		c.environment = environment;
		c.statusId = statusId;
		c.priorityId = priorityId;
		c.resolutionId = resolutionId;
		c.assigneeId = assigneeId;
		c.reporterId = reporterId;
		c.created = created;
		c.updated = updated;
		c.dueDate = dueDate;
		c.parentId = parentId;
		c.originalEstimate = originalEstimate;
		c.estimate = estimate;
		c.timeSpent = timeSpent;
		c.fixVersions = new ArrayList<Version>(fixVersions);
		c.affectedVersions = new ArrayList<Version>(affectedVersions);
		c.components = new ArrayList<ProjectComponent>(components);
		return c;
	}

	/** The custom fields set since the issue was read, by id. */
	Map<String, CustomField> getModifiedCustomFields() {
		return modifiedFields;
	}

	void clearModifiedFields() {
		modified.clear();
		modifiedFields.clear();
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public Long getNumber() {
		return number;
	}

	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public String getEnvironment() {
		return environment;
	}

	public IssueType getIssueTypeObject() {
		return issues.getIssueType(issueTypeId);
	}

	public Project getProjectObject() {
		return issues.getStore().getProject(projectId);
	}

	public Long getProjectId() {
		return projectId;
	}

	public Status getStatusObject() {
		return issues.getStatus(statusId);
	}

	public String getStatusId() {
		return statusId;
	}

	public String getResolutionId() {
		return resolutionId;
	}

	public Priority getPriorityObject() {
		return issues.getPriority(priorityId);
	}

	public Object getCustomFieldValue(CustomField field) {
		ModifiedValue pending = modified.get(field.getId());
		if (pending != null) {
			return pending.getNewValue();
		}
		return id == null ? null : field.getValue(this);
	}

	public Collection<Version> getFixVersions() {
		return new ArrayList<Version>(fixVersions);
	}

	public Collection<Version> getAffectedVersions() {
		return new ArrayList<Version>(affectedVersions);
	}

	public Collection<ProjectComponent> getComponentObjects() {
		return new ArrayList<ProjectComponent>(components);
	}

	public Issue getParentObject() {
		return parentId == null ? null : issues.getIssue(parentId);
	}

	public Long getParentId() {
		return parentId;
	}

	public Collection<Issue> getSubTaskObjects() {
		return id == null ? Collections.<Issue>emptyList() : issues.getSubTasks(id);
	}

	public boolean isSubTask() {
		return parentId != null;
	}

	public String getAssigneeId() {
		return assigneeId;
	}

	public User getAssignee() {
		return issues.getStore().getUser(assigneeId);
	}

	public User getAssigneeUser() {
		return getAssignee();
	}

	public String getReporterId() {
		return reporterId;
	}

	public User getReporter() {
		return issues.getStore().getUser(reporterId);
	}

	public User getReporterUser() {
		return getReporter();
	}

	public Timestamp getCreated() {
		return created;
	}

	public Timestamp getUpdated() {
		return updated;
	}

	public Timestamp getDueDate() {
		return dueDate;
	}

	public Long getTimeSpent() {
		return timeSpent;
	}

	public Long getEstimate() {
		return estimate;
	}

	public Long getOriginalEstimate() {
		return originalEstimate;
	}

	public Collection<Attachment> getAttachments() {
		// Always returns an empty list in this stub, unlike Jira, which returns the attachments on
		// the issue.
		return new ArrayList<Attachment>();
	}

	public GenericValue getGenericValue() {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", id);
		fields.put("key", key);
		fields.put("number", number);
		fields.put("project", projectId);
		fields.put("type", issueTypeId);
		fields.put("summary", summary);
		fields.put("description", description);
		fields.put("environment", environment);
		fields.put("status", statusId);
		fields.put("priority", priorityId);
		fields.put("resolution", resolutionId);
		fields.put("assignee", assigneeId);
		fields.put("reporter", reporterId);
		fields.put("created", created);
		fields.put("updated", updated);
		fields.put("duedate", dueDate);
		fields.put("timeoriginalestimate", originalEstimate);
		fields.put("timeestimate", estimate);
		fields.put("timespent", timeSpent);
		return new GenericValue("Issue", fields);
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public void setIssueTypeObject(IssueType issueType) {
		this.issueTypeId = issueType == null ? null : issueType.getId();
	}

	public void setIssueType(GenericValue issueType) {
		this.issueTypeId = issueType == null ? null : issueType.getString("id");
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setReporterId(String userName) {
		this.reporterId = userName;
	}

	public void setAssigneeId(String userName) {
		this.assigneeId = userName;
	}

	public void setPriorityId(String priorityId) {
		this.priorityId = priorityId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public void setResolutionId(String resolutionId) {
		this.resolutionId = resolutionId;
	}

	public void setDueDate(Timestamp dueDate) {
		this.dueDate = dueDate;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public void setFixVersions(Collection<Version> versions) {
		this.fixVersions = versions == null ? new ArrayList<Version>() : new ArrayList<Version>(versions);
	}

	public void setAffectedVersions(Collection<Version> versions) {
		this.affectedVersions = versions == null ? new ArrayList<Version>() : new ArrayList<Version>(versions);
	}

	public void setComponentObjects(Collection<ProjectComponent> components) {
		this.components = components == null ? new ArrayList<ProjectComponent>() : new ArrayList<ProjectComponent>(components);
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public void setOriginalEstimate(Long estimate) {
		this.originalEstimate = estimate;
		if (this.estimate == null) {
			this.estimate = estimate;
		}
	}

	/** Keeps the new value, and the value first read, until the issue is created or stored. */
	public void setCustomFieldValue(CustomField field, Object value) {
		ModifiedValue before = modified.get(field.getId());
		Object oldValue = before != null ? before.getOldValue() : id == null ? null : field.getValue(this);
		modified.put(field.getId(), new ModifiedValue(oldValue, value));
		modifiedFields.put(field.getId(), field);
	}

	public Map<String, ModifiedValue> getModifiedFields() {
		return modified;
	}

	public void store() {
		issues.update(this);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return id != null && other instanceof Issue && id.equals(((Issue) other).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public String toString() {
		return key != null ? key : "new issue: " + summary;
	}
}
