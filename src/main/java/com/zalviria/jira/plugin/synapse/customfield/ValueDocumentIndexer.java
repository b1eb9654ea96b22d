/*
 * Adds a custom field's values to a Lucene issue document as stored fields under the field's
 * document id. The searchable path indexes them NOT_ANALYZED, so the whole value is one term for
 * exact matching. The non-searchable path uses Index.NO, so the values are stored but not indexed.
 * Both paths share addValuesToDocument, which handles collections and single strings.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collection;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public final class ValueDocumentIndexer extends AbstractCustomFieldIndexer
{
    private final CustomField customField;

    public ValueDocumentIndexer(final FieldVisibilityManager fieldVisibilityManager, final CustomField customField)
    {
        super(fieldVisibilityManager, Assertions.notNull("customField", customField));
        // This reference is kept to read the issue's value in addValuesToDocument.
        this.customField = customField;
    }

    public final void addDocumentFieldsSearchable(final Document doc, final Issue issue)
    {
    	addValuesToDocument(doc, issue, Field.Index.NOT_ANALYZED);
    }

    public final void addDocumentFieldsNotSearchable(final Document doc, final Issue issue)
    {
    	addValuesToDocument(doc, issue, Field.Index.NO);
    }
    
    private void addValuesToDocument(final Document doc, final Issue issue,  final Field.Index indexOption){
        final Object customFieldValue = customField.getValue(issue);
        // Each non-null element becomes its own field through toString(). For example, a
        // collection [1, null, 3] adds two fields, "1" and "3".
        if (customFieldValue != null && customFieldValue instanceof Collection){
        	final Collection customFieldValueCollection = (Collection)customFieldValue;
        	for (Iterator iterator = customFieldValueCollection.iterator(); iterator.hasNext();) {
        		final Object collectionValue = iterator.next();
        		if (collectionValue != null){
	                final Field field = new Field(getDocumentFieldId(), collectionValue.toString(), Field.Store.YES, indexOption);
	                doc.add(field);        			
        		}
			}
        }else if (customFieldValue instanceof String){
        	final Field field = new Field(getDocumentFieldId(), (String)customFieldValue, Field.Store.YES, indexOption);
            doc.add(field);
        }

    }
}
