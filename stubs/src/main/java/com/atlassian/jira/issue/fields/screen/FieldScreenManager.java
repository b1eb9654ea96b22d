/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;
import java.util.List;

/** The screens. The stand-in starts with "Default Screen" (id 1), the screen of create and edit. */
public interface FieldScreenManager {
	Collection<FieldScreen> getFieldScreens();

	/** The screen with this id, or null. */
	FieldScreen getFieldScreen(Long id);

	/** Keeps the screen and gives it an id. */
	void createFieldScreen(FieldScreen screen);

	void removeFieldScreen(Long id);

	List<FieldScreenTab> getFieldScreenTabs(FieldScreen screen);

	/** Drops cached screens (the stand-in has no cache). */
	void refresh();
}
