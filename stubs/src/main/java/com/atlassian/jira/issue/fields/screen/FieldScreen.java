/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/** A screen: named tabs of fields shown when an issue is created, edited or moved by a transition. */
public interface FieldScreen {
	/** Null until the screen is created through the FieldScreenManager. */
	Long getId();

	void setId(Long id);

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	/** Adds a tab after the others. */
	FieldScreenTab addTab(String tabName);

	List<FieldScreenTab> getTabs();

	/** True when a tab of the screen holds the field. */
	boolean containsField(String fieldId);
}
