/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.web.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jirastandin.Components;
import jirastandin.Store;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

/**
 * The base of the plugin's webwork actions, and an ErrorCollection of its own errors: webwork's
 * ActionSupport (log, errorMessages, addErrorMessage, addError, getHasErrors, execute and
 * doExecute, commands run as doCommand())
 * plus the current request, the logged-in user, global permissions (PermissionManager), texts
 * from the host's i18n and redirects. A redirect is sent at once through the response (an address
 * starting with "/" is under the context path /jira) and the action returns NONE, so no view is
 * rendered.
 */
public class JiraWebActionSupport extends ActionSupport implements CommandDriven, ErrorCollection {
	private static final long serialVersionUID = 1L;

	protected HttpServletRequest request;
	private JiraServiceContext serviceContext;

	public JiraWebActionSupport() {
		this.request = ServletActionContext.getRequest();
	}

	public User getLoggedInUser() {
		JiraAuthenticationContext context = Components.get(JiraAuthenticationContext.class);
		// With no JiraAuthenticationContext registered, the user comes from this host's Store;
		// Jira always has that context.
		return context == null ? Store.currentUser() : context.getLoggedInUser();
	}

	/** Whether the logged-in user has this global permission (Permissions ids), as PermissionManager says. */
	public boolean isHasPermission(int permissionsId) {
		PermissionManager permissions = Components.get(PermissionManager.class);
		return permissions != null && permissions.hasPermission(permissionsId, getLoggedInUser());
	}

	public boolean isSystemAdministrator() {
		return isHasPermission(Permissions.SYSTEM_ADMIN);
	}

	public JiraServiceContext getJiraServiceContext() {
		if (serviceContext == null) {
			serviceContext = new JiraServiceContextImpl(getLoggedInUser());
		}
		return serviceContext;
	}

	public I18nHelper getI18nHelper() {
		JiraAuthenticationContext context = Components.get(JiraAuthenticationContext.class);
		return context != null ? context.getI18nHelper() : Components.get(I18nHelper.class);
	}

	/** The text of this key from the host's i18n (the plugin's resources); an unknown key is itself. */
	@Override
	public String getText(String key) {
		I18nHelper i18n = getI18nHelper();
		return i18n == null ? key : i18n.getText(key);
	}

	public void addErrorMessages(Collection<String> messages) {
		if (messages != null) {
			for (String message : messages) {
				addErrorMessage(message);
			}
		}
	}

	public void addErrorCollection(ErrorCollection errors) {
		if (errors != null) {
			addErrorMessages(errors.getErrorMessages());
			for (Map.Entry<String, String> error : errors.getErrors().entrySet()) {
				addError(error.getKey(), error.getValue());
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getErrorMessages() {
		return super.getErrorMessages();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String> getErrors() {
		return super.getErrors();
	}

	public boolean hasAnyErrors() {
		return invalidInput();
	}

	/** ERROR when the action has errors, else a redirect to the address (see forceRedirect). */
	public String getRedirect(String url) {
		if (invalidInput()) {
			return ERROR;
		}
		return forceRedirect(url);
	}

	/** Sends an HTTP redirect to the address now and returns NONE. */
	public String forceRedirect(String url) {
		HttpServletResponse response = ServletActionContext.getResponse();
		if (response == null) {
			throw new IllegalStateException("no response to redirect");
		}
		try {
			response.sendRedirect(resolve(url));
		} catch (IOException e) {
			throw new IllegalStateException("cannot redirect to " + url, e);
		}
		return NONE;
	}

	private String resolve(String url) {
		HttpServletRequest current = request != null ? request : ServletActionContext.getRequest();
		// Without a request, the context path is the fixed "/jira" rather than the web
		// application's own.
		String contextPath = current == null ? "/jira" : current.getContextPath();
		if (url == null || url.isEmpty()) {
			return contextPath + "/";
		}
		if (url.startsWith("/") && !url.startsWith("//") && !(url.equals(contextPath) || url.startsWith(contextPath + "/") || url.startsWith(contextPath + "?"))) {
			return contextPath + url;
		}
		return url;
	}
}
