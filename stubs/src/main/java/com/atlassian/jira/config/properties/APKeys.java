/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.config.properties;

public interface APKeys {
	String JIRA_BASEURL = "jira.baseurl";
}
