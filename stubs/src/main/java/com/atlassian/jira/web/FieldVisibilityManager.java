/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.web;

/** Tells whether a field is hidden for an issue; the plugin only passes it to its searchers. */
public class FieldVisibilityManager {
}
