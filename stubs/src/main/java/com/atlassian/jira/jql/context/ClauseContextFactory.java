/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.context;

/** Works out the projects and issue types a clause is about (the stand-in's search does not need it). */
public interface ClauseContextFactory {
}
