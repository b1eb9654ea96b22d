/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.web.action.admin.translation;

/** Translations of issue constants; the stand-in host keeps none, so it has no members to call. */
public interface TranslationManager {
}
