/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An ErrorCollection in two plain collections. */
public class SimpleErrorCollection implements ErrorCollection {
	private final List<String> messages = new ArrayList<String>();
	private final Map<String, String> errors = new LinkedHashMap<String, String>();

	public void addErrorMessage(String message) {
		messages.add(message);
	}

	public void addError(String field, String message) {
		errors.put(field, message);
	}

	public void addErrorMessages(Collection<String> more) {
		if (more != null) {
			messages.addAll(more);
		}
	}

	public void addErrorCollection(ErrorCollection other) {
		if (other != null) {
			messages.addAll(other.getErrorMessages());
			errors.putAll(other.getErrors());
		}
	}

	public Collection<String> getErrorMessages() {
		return messages;
	}

	public Map<String, String> getErrors() {
		return errors;
	}

	public boolean hasAnyErrors() {
		return !messages.isEmpty() || !errors.isEmpty();
	}

	@Override
	public String toString() {
		return "Errors: " + errors + ", messages: " + messages;
	}
}
