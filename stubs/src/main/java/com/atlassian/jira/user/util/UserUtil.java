/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;

import java.util.Collection;
import java.util.SortedSet;

public interface UserUtil {
	User getUserObject(String userName);

	Collection<User> getUsers();

	SortedSet<String> getGroupNamesForUser(String userName);
}
