/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.transport;

import java.util.Map;

/** The values of a search form by searcher id (a custom field's values are its CustomFieldParams). */
public interface FieldValuesHolder extends Map<String, Object> {
}
