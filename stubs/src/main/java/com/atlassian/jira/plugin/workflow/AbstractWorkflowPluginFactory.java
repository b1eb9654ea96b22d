/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

/** Dispatches the screens' Velocity parameters to the three methods a factory implements. */
public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory {
	public static final String RESOURCE_INPUT = "input-parameters";
	public static final String RESOURCE_EDIT = "edit-parameters";
	public static final String RESOURCE_VIEW = "view";

	public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (RESOURCE_INPUT.equals(resourceName)) {
			getVelocityParamsForInput(params);
		} else if (RESOURCE_EDIT.equals(resourceName)) {
			getVelocityParamsForEdit(params, descriptor);
		} else if (RESOURCE_VIEW.equals(resourceName)) {
			getVelocityParamsForView(params, descriptor);
		}
		return params;
	}

	protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

	protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

	protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

	/** The single value of a form parameter (the first of a String[]); a missing one is an error. */
	protected String extractSingleParam(Map<?, ?> params, String name) {
		if (params == null || !params.containsKey(name)) {
			throw new IllegalArgumentException("no parameter '" + name + "' in " + params);
		}
		Object value = params.get(name);
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			return values.length == 0 ? null : values[0];
		}
		return value == null ? null : value.toString();
	}
}
