/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

/** A screen held in memory; FieldScreenManager.createFieldScreen gives it its id. */
public class FieldScreenImpl implements FieldScreen {
	private final List<FieldScreenTab> tabs = new ArrayList<FieldScreenTab>();
	private Long id;
	private String name;
	private String description;

	/**
	 * The manager is ignored here; Jira's FieldScreenImpl keeps it so the screen can store itself
	 * and its tabs.
	 */
	public FieldScreenImpl(FieldScreenManager fieldScreenManager) {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public synchronized FieldScreenTab addTab(String tabName) {
		FieldScreenTab tab = new FieldScreenTab(tabName, tabs.size());
		tabs.add(tab);
		return tab;
	}

	public synchronized List<FieldScreenTab> getTabs() {
		return new ArrayList<FieldScreenTab>(tabs);
	}

	public boolean containsField(String fieldId) {
		for (FieldScreenTab tab : getTabs()) {
			if (tab.getFieldIds().contains(fieldId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
