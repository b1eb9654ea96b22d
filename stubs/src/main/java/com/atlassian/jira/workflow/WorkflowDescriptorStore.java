/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.workflow;

import com.opensymphony.workflow.loader.WorkflowDescriptor;

/** Stores workflow descriptors by name. */
public interface WorkflowDescriptorStore {
	/** Stores the descriptor; false when the name is taken and replace is false. */
	boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace);
}
