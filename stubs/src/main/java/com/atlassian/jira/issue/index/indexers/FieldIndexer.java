/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.index.indexers;

import com.atlassian.jira.issue.Issue;

import org.apache.lucene.document.Document;

/** Puts a field's values on an issue into the issue's document. */
public interface FieldIndexer {
	/** The name of the document fields it adds. */
	String getDocumentFieldId();

	void addIndex(Document doc, Issue issue);
}
