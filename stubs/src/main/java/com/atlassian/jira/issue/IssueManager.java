/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;

import java.util.Collection;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * Reads, creates, updates and deletes issues. Each read hands out a new MutableIssue; its changes
 * stay on it until updateIssue or store(). Creation stores each custom field value set before it
 * through CustomField.createValue; an update stores each modified one through CustomField.updateValue.
 */
public interface IssueManager {
	MutableIssue getIssueObject(String key);

	MutableIssue getIssueObject(Long id);

	Collection<Long> getIssueIdsForProject(Long projectId);

	Issue createIssueObject(User remoteUser, Issue issue) throws CreateException;

	/** Creates the issue found under "issue". */
	Issue createIssueObject(User remoteUser, Map<String, Object> fields) throws CreateException;

	GenericValue createIssue(User remoteUser, Issue issue);

	Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);

	void deleteIssueNoEvent(Issue issue) throws RemoveException;
}
