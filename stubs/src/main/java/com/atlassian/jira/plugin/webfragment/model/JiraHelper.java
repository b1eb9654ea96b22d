/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The context a web condition is asked in: the request, the project and the context params. */
public class JiraHelper {
	private final HttpServletRequest request;
	private final Project project;
	private final Map<String, Object> params;

	public JiraHelper() {
		this(null, null, null);
	}

	public JiraHelper(HttpServletRequest request) {
		this(request, null, null);
	}

	public JiraHelper(HttpServletRequest request, Project project) {
		this(request, project, null);
	}

	public JiraHelper(HttpServletRequest request, Project project, Map<String, ?> params) {
		this.request = request;
		this.project = project;
		this.params = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public Project getProjectObject() {
		return project;
	}

	/** The context params (such as "issue"), with "request", "project" and "helper". */
	public Map<String, Object> getContextParams() {
		Map<String, Object> context = new HashMap<String, Object>(params);
		if (request != null) {
			context.put("request", request);
		}
		if (project != null) {
			context.put("project", project);
		}
		context.put("helper", this);
		return context;
	}
}
