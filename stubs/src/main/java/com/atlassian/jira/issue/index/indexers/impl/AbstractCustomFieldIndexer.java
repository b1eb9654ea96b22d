/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;

/**
 * A custom field's indexer: the values of a field that applies to the issue are added searchable,
 * of one that does not, stored only. Document fields are named by the field id.
 */
public abstract class AbstractCustomFieldIndexer implements FieldIndexer {
	private final FieldVisibilityManager fieldVisibilityManager;
	private final CustomField customField;

	protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
		this.fieldVisibilityManager = fieldVisibilityManager;
		this.customField = customField;
	}

	public String getDocumentFieldId() {
		return customField.getId();
	}

	public void addIndex(Document doc, Issue issue) {
		// Only whether a configuration applies decides this here; Jira's indexer also asks the
		// FieldVisibilityManager whether the field is hidden for the issue.
		if (customField.getRelevantConfig(issue) != null) {
			addDocumentFieldsSearchable(doc, issue);
		} else {
			addDocumentFieldsNotSearchable(doc, issue);
		}
	}

	public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

	public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);
}
