/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.mail;

/** Jira's factory of issues for mail templates. The plugin only fetches the component; the stand-in sends no mail. */
public interface TemplateIssueFactory {
}
