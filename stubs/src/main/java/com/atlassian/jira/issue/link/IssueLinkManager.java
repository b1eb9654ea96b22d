/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.link;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;

import java.util.Collection;
import java.util.List;

public interface IssueLinkManager {
	boolean isLinkingEnabled();

	/** All links of this type. */
	Collection<IssueLink> getIssueLinks(Long linkTypeId);

	List<IssueLink> getOutwardLinks(Long sourceIssueId);

	List<IssueLink> getInwardLinks(Long destinationIssueId);

	void createIssueLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence, User remoteUser) throws CreateException;

	void removeIssueLink(IssueLink link, User remoteUser) throws RemoveException;
}
