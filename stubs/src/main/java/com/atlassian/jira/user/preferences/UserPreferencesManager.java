/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.user.preferences;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.crowd.embedded.api.User;

/** Hands out each user's preferences. */
public interface UserPreferencesManager {
	/** The preferences of this user; for no user (anonymous), a set that forgets what is put in. */
	Preferences getPreferences(User user);
}
