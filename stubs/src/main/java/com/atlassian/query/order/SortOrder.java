/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.query.order;

public enum SortOrder {
	ASC, DESC
}
