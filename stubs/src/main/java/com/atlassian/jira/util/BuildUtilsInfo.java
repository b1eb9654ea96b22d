/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util;

/** Facts about the host's build; the plugin only looks the component up. */
public interface BuildUtilsInfo {
}
