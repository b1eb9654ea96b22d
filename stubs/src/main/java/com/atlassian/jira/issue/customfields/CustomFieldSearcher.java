/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;

/** A custom field's searcher (a customfield-searcher module); the host calls init with its field. */
public interface CustomFieldSearcher {
	void init(CustomField field);
}
