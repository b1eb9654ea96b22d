/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.sal.api.user;

public interface UserManager {
	String getRemoteUsername();

	boolean isAdmin(String username);

	boolean isSystemAdmin(String username);
}
