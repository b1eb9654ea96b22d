/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.rest.json.beans;

/** The host's base addresses; select field types are given it. */
public class JiraBaseUrls {
	private final String baseUrl;

	public JiraBaseUrls(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String baseUrl() {
		return baseUrl;
	}
}
