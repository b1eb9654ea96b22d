/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

/** A searcher's id and the indexers that put its field's values into an issue's document. */
public interface SearcherInformation {
	String getId();

	List<FieldIndexer> getRelatedIndexers();
}
