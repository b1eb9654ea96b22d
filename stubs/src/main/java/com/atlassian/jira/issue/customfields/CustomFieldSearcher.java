/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

/**
 * A custom field's searcher (a customfield-searcher module). The host gives it its module
 * descriptor, then calls init with its field; the search page uses its input transformer and
 * renderer, the search its indexers.
 */
public interface CustomFieldSearcher {
	void init(CustomFieldSearcherModuleDescriptor descriptor);

	CustomFieldSearcherModuleDescriptor getDescriptor();

	void init(CustomField field);

	SearcherInformation getSearchInformation();

	SearchInputTransformer getSearchInputTransformer();

	SearchRenderer getSearchRenderer();

	CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();
}
