/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

/** The user a service call runs for, and the errors it collects. */
public interface JiraServiceContext {
	User getLoggedInUser();

	ErrorCollection getErrorCollection();

	I18nHelper getI18nBean();
}
