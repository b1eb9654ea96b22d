/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored custom field values, per (field id, issue id) in their database form, and the
 * configuration objects of custom fields (default values), per (data type, key).
 */
public class FieldValues implements CustomFieldValuePersister, GenericConfigManager {
	private final Map<String, Map<Long, List<Object>>> values = new HashMap<String, Map<Long, List<Object>>>();
	private final Map<String, Object> configuration = new HashMap<String, Object>();

	/**
	 * The type argument is ignored, so all of an issue's stored values come back whatever their
	 * type, whereas Jira's persister uses the type to choose which stored column to read.
	 */
	public synchronized List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type) {
		Map<Long, List<Object>> issues = values.get(field.getId());
		List<Object> stored = issues == null || issueId == null ? null : issues.get(issueId);
		return stored == null ? new ArrayList<Object>() : new ArrayList<Object>(stored);
	}

	public synchronized void createValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> added) {
		if (issueId == null) {
			throw new IllegalArgumentException("the issue of a custom field value has no id");
		}
		if (added == null || added.isEmpty()) {
			return;
		}
		Map<Long, List<Object>> issues = values.get(field.getId());
		if (issues == null) {
			issues = new LinkedHashMap<Long, List<Object>>();
			values.put(field.getId(), issues);
		}
		List<Object> stored = issues.get(issueId);
		if (stored == null) {
			stored = new ArrayList<Object>();
			issues.put(issueId, stored);
		}
		stored.addAll(added);
	}

	public synchronized void updateValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> replacement) {
		Map<Long, List<Object>> issues = values.get(field.getId());
		if (issues != null) {
			issues.remove(issueId);
		}
		createValues(field, issueId, type, replacement);
	}

	public synchronized void removeAllValues(String customFieldId) {
		values.remove(customFieldId);
	}

	public synchronized void store(String dataType, String key, Object object) {
		if (object == null) {
			configuration.remove(dataType + "/" + key);
		} else {
			configuration.put(dataType + "/" + key, object);
		}
	}

	public synchronized Object retrieve(String dataType, String key) {
		return configuration.get(dataType + "/" + key);
	}
}
