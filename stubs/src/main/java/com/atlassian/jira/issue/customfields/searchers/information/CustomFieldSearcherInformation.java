/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** A custom field searcher's id, name key, indexers and field. */
public class CustomFieldSearcherInformation implements SearcherInformation {
	private final String id;
	/**
	 * The name key and field are kept but never returned here, while Jira's class also offers
	 * getNameKey and getField.
	 */
	private final String nameKey;
	private final List<FieldIndexer> indexers;
	private final AtomicReference<CustomField> field;

	public CustomFieldSearcherInformation(String id, String nameKey, List<? extends FieldIndexer> indexers, AtomicReference<CustomField> field) {
		this.id = id;
		this.nameKey = nameKey;
		this.indexers = new ArrayList<FieldIndexer>(indexers);
		this.field = field;
	}

	public String getId() {
		return id;
	}

	public List<FieldIndexer> getRelatedIndexers() {
		return new ArrayList<FieldIndexer>(indexers);
	}
}
