/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;

import jirastandin.Components;

public class JiraServiceContextImpl implements JiraServiceContext {
	private final User user;
	private final ErrorCollection errors;

	public JiraServiceContextImpl(User user) {
		this(user, new SimpleErrorCollection());
	}

	public JiraServiceContextImpl(User user, ErrorCollection errors) {
		this.user = user;
		this.errors = errors;
	}

	public User getLoggedInUser() {
		return user;
	}

	public ErrorCollection getErrorCollection() {
		return errors;
	}

	/**
	 * Gives the registry's one I18nHelper whatever the user, while Jira makes one for the
	 * logged-in user's locale.
	 */
	public I18nHelper getI18nBean() {
		return Components.get(I18nHelper.class);
	}
}
