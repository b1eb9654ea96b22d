/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

/** A link from a source issue to a destination issue. */
public interface IssueLink {
	Long getId();

	Long getLinkTypeId();

	IssueLinkType getIssueLinkType();

	Long getSourceId();

	Long getDestinationId();

	Issue getSourceObject();

	Issue getDestinationObject();

	Long getSequence();
}
