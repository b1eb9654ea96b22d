/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
	String getText(String key, Serializable... arguments);
}
