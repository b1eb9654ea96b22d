/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.status;

import org.ofbiz.core.entity.GenericValue;

public interface Status {
	String getId();

	String getName();

	String getIconUrl();

	String getIconUrlHtml();

	GenericValue getGenericValue();
}
