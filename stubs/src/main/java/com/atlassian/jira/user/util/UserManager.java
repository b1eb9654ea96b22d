/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;

import java.util.Collection;
import java.util.Set;

/** Jira's user manager (not SAL's). */
public interface UserManager {
	User getUser(String userName);

	Collection<User> getUsers();

	Set<Group> getAllGroups();

	Group getGroup(String groupName);
}
