/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

/**
 * The factory of a workflow module: the Velocity parameters of its screens ("input-parameters",
 * "edit-parameters", "view") and the descriptor args made from a submitted form.
 */
public interface WorkflowPluginFactory {
	Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

	/** The function's args from the form's parameters (each a String[] or a String). */
	Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
