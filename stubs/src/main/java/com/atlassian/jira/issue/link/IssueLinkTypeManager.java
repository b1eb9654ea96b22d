/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
	void createIssueLinkType(String name, String outward, String inward, String style);

	IssueLinkType getIssueLinkType(Long id);

	/** The link types users make (the sub-task link type is left out). */
	Collection<IssueLinkType> getIssueLinkTypes();

	Collection<IssueLinkType> getIssueLinkTypesByName(String name);

	void updateIssueLinkType(IssueLinkType type, String name, String outward, String inward);

	void removeIssueLinkType(Long id);
}
