/*
 * Supplies the workflow editor hooks for the assign-subtests post function. It stores no
 * descriptor arguments and adds nothing to the Velocity context for input or view, and edit simply
 * runs the input and view hooks in turn.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public class AssignSubtestsFactory extends AbstractWorkflowPluginFactory implements
		WorkflowPluginFunctionFactory {
	/**
	 * Returns a new empty map on every call, so no configuration is saved with the function
	 * descriptor.
	 */
	public Map getDescriptorParams(Map params) {
		Map<String, String> conditionParams = new HashMap<String, String>();
		return conditionParams;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void getVelocityParamsForEdit(Map params, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(params);
		getVelocityParamsForView(params, descriptor);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void getVelocityParamsForInput(Map params) {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void getVelocityParamsForView(Map params, AbstractDescriptor descriptor) {
	}
}
