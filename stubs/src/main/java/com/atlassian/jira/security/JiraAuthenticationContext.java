/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext {
	User getLoggedInUser();

	User getUser();

	void setLoggedInUser(User user);

	I18nHelper getI18nHelper();
}
