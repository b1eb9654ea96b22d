/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.crowd.embedded.api;

public interface Group {
	String getName();
}
