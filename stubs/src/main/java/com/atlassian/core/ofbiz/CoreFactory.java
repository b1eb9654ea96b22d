/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.core.ofbiz;

import com.atlassian.core.action.ActionDispatcher;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.action.ActionNames;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;

import java.util.Map;

import jirastandin.Components;

/**
 * The back-end action dispatcher. It knows ActionNames.ISSUE_UPDATE: stores the MutableIssue
 * under "issueObject" as the user under "remoteUser".
 */
public final class CoreFactory {
	private static final ActionDispatcher DISPATCHER = new ActionDispatcher() {
		public void execute(String actionName, Map parameters) {
			// Only ActionNames.ISSUE_UPDATE runs here, and any other name throws
			// IllegalArgumentException, whereas Jira's dispatcher also runs its other back-end
			// actions, such as issue creation.
			if (!ActionNames.ISSUE_UPDATE.equals(actionName)) {
				throw new IllegalArgumentException("no back-end action " + actionName);
			}
			MutableIssue issue = (MutableIssue) parameters.get("issueObject");
			Components.get(IssueManager.class).updateIssue((User) parameters.get("remoteUser"), issue,
					EventDispatchOption.ISSUE_UPDATED, false);
		}
	};

	private CoreFactory() {
	}

	public static ActionDispatcher getActionDispatcher() {
		return DISPATCHER;
	}
}
