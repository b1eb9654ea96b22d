/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.config;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;
import java.util.List;

/** Issue types, statuses and priorities. */
public interface ConstantsManager {
	IssueType getIssueTypeObject(String id);

	Collection<IssueType> getAllIssueTypeObjects();

	List<String> getAllIssueTypeIds();

	/** Adds an issue type; style "jira_subtask" makes a sub-task type. */
	IssueType insertIssueType(String name, Long sequence, String style, String description, String iconUrl) throws CreateException;

	Status getStatusObject(String id);

	Status getStatusByName(String name);

	Collection<Status> getStatusObjects();

	Priority getPriorityObject(String id);

	Collection<Priority> getPriorityObjects();
}
