/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jirastandin.Store;

/**
 * A condition asked with the user and a JiraHelper: the context's "user" (else the logged-in user),
 * and a helper over the context's "request", "project" and params.
 */
public abstract class AbstractJiraCondition implements Condition {

	public void init(Map<String, String> params) {
	}

	public boolean shouldDisplay(Map<String, Object> context) {
		Object user = context.get("user");
		Object request = context.get("request");
		Object project = context.get("project");
		JiraHelper helper = context.get("helper") instanceof JiraHelper ? (JiraHelper) context.get("helper")
				: new JiraHelper(request instanceof HttpServletRequest ? (HttpServletRequest) request : null,
						project instanceof Project ? (Project) project : null, context);
		return shouldDisplay(user instanceof User ? (User) user : Store.currentUser(), helper);
	}

	public abstract boolean shouldDisplay(User user, JiraHelper jiraHelper);
}
