/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

/** A tab of a screen: its name, position and the ids of its fields in order. */
public class FieldScreenTab {
	private final List<String> fieldIds = new ArrayList<String>();
	private final int position;
	private String name;

	public FieldScreenTab(String name, int position) {
		this.name = name;
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	/** Adds the field (a system field id such as "assignee", or a custom field id) unless the tab has it. */
	public synchronized void addFieldScreenLayoutItem(String fieldId) {
		if (fieldId != null && !fieldIds.contains(fieldId)) {
			fieldIds.add(fieldId);
		}
	}

	public synchronized void removeFieldScreenLayoutItem(String fieldId) {
		fieldIds.remove(fieldId);
	}

	/**
	 * Jira's tab gives FieldScreenLayoutItem objects through getFieldScreenLayoutItems, not a list
	 * of ids.
	 */
	public synchronized List<String> getFieldIds() {
		return new ArrayList<String>(fieldIds);
	}
}
