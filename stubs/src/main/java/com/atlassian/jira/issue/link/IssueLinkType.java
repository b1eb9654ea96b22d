/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.link;

/** A kind of link between issues, e.g. "Parent" (outward "is Parent of", inward "is Child of"). */
public interface IssueLinkType {
	Long getId();

	String getName();

	String getOutward();

	String getInward();

	/** "jira_subtask" for the sub-task link type; null for the ones users make. */
	String getStyle();

	boolean isSubTaskLinkType();

	boolean isSystemLinkType();
}
