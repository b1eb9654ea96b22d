/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.context.JiraContextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Where a custom field applies and how: its contexts (the global context or projects) and, per
 * issue type id, the configuration used (the null key stands for all issue types).
 */
public class FieldConfigScheme {
	/**
	 * A concrete class here; in Jira FieldConfigScheme is an interface with its own builder.
	 */
	private final Long id;
	private final String name;
	private final String description;
	private final Map<String, FieldConfig> configs;
	private final List<JiraContextNode> contexts;

	public FieldConfigScheme(Long id, String name, String description, Map<String, FieldConfig> configs, List<JiraContextNode> contexts) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.configs = Collections.unmodifiableMap(new LinkedHashMap<String, FieldConfig>(configs));
		this.contexts = Collections.unmodifiableList(new ArrayList<JiraContextNode>(contexts));
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/** Issue type id (null: all issue types) to configuration. */
	public Map<String, FieldConfig> getConfigs() {
		return configs;
	}

	public List<JiraContextNode> getContexts() {
		return contexts;
	}

	/** The configuration when every issue type of the scheme uses the same one; otherwise null. */
	public FieldConfig getOneAndOnlyConfig() {
		Set<FieldConfig> distinct = new LinkedHashSet<FieldConfig>(configs.values());
		return distinct.size() == 1 ? distinct.iterator().next() : null;
	}

	/** True when one of the contexts is the global context (no project). */
	public boolean isAllProjects() {
		for (JiraContextNode context : contexts) {
			if (context.getProjectObject() == null) {
				return true;
			}
		}
		return false;
	}

	public boolean isAllIssueTypes() {
		return configs.containsKey(null);
	}

	public boolean isGlobal() {
		return isAllProjects() && isAllIssueTypes();
	}

	/** Builds a scheme; built from a scheme it keeps that scheme's id and contexts. */
	public static class Builder {
		private Long id;
		private String name;
		private String description;
		private Map<String, FieldConfig> configs = new LinkedHashMap<String, FieldConfig>();
		private List<JiraContextNode> contexts = new ArrayList<JiraContextNode>();

		public Builder() {
		}

		public Builder(FieldConfigScheme scheme) {
			id = scheme.getId();
			name = scheme.getName();
			description = scheme.getDescription();
			configs = new LinkedHashMap<String, FieldConfig>(scheme.getConfigs());
			contexts = new ArrayList<JiraContextNode>(scheme.getContexts());
		}

		public Builder setId(Long id) {
			this.id = id;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setConfigs(Map<String, FieldConfig> configs) {
			this.configs = new LinkedHashMap<String, FieldConfig>(configs);
			return this;
		}

		public Builder setContexts(List<JiraContextNode> contexts) {
			this.contexts = new ArrayList<JiraContextNode>(contexts);
			return this;
		}

		public FieldConfigScheme toFieldConfigScheme() {
			return new FieldConfigScheme(id, name, description, configs, contexts);
		}
	}
}
