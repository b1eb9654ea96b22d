/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.issuetype;

import org.ofbiz.core.entity.GenericValue;

public interface IssueType {
	String getId();

	String getName();

	String getDescription();

	boolean isSubTask();

	String getIconUrl();

	GenericValue getGenericValue();
}
