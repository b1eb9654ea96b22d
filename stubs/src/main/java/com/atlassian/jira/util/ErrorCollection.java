/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

/** Error messages, and errors keyed by field. */
public interface ErrorCollection {
	void addErrorMessage(String message);

	void addError(String field, String message);

	void addErrorMessages(Collection<String> messages);

	void addErrorCollection(ErrorCollection errors);

	Collection<String> getErrorMessages();

	Map<String, String> getErrors();

	boolean hasAnyErrors();
}
