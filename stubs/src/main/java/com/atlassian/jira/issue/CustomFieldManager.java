/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * The custom fields, and the field types and searchers of the plugin's customfield-type and
 * customfield-searcher modules (keys "pluginKey:moduleKey").
 */
public interface CustomFieldManager {
	/**
	 * Creates a field of the type, with one configuration scheme: the contexts, and one new
	 * configuration for the issue types (GenericValues of issue types; a null element, or none,
	 * stands for all issue types).
	 */
	CustomField createCustomField(String name, String description, CustomFieldType type, CustomFieldSearcher searcher,
			List<JiraContextNode> contexts, List<GenericValue> issueTypes) throws GenericEntityException;

	/** Removes the field with its schemes, configurations, options and values. */
	void removeCustomField(CustomField field);

	/** Every field, in the order created. */
	List<CustomField> getCustomFieldObjects();

	/** The fields that apply to the issue type in the project. */
	List<CustomField> getCustomFieldObjects(Long projectId, String issueTypeId);

	/** The field with this id ("customfield_10000"), or null. */
	CustomField getCustomFieldObject(String id);

	CustomField getCustomFieldObject(Long id);

	/** The first field with this name, or null. */
	CustomField getCustomFieldObjectByName(String name);

	/** The type of the customfield-type module with this key (one instance per module), or null. */
	CustomFieldType getCustomFieldType(String key);

	List<CustomFieldType> getCustomFieldTypes();

	/** A new searcher of the customfield-searcher module with this key; null when there is none. */
	CustomFieldSearcher getCustomFieldSearcher(String key);

	/** Drops cached fields (the stand-in has no cache). */
	void refresh();
}
