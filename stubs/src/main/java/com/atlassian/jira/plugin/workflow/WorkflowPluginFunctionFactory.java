/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.workflow;

/** The factory of a workflow post-function module. */
public interface WorkflowPluginFunctionFactory extends WorkflowPluginFactory {
}
