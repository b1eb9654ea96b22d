/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collection;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

/**
 * A named osworkflow descriptor whose steps are linked to issue statuses by the step meta
 * attribute jira.status.id.
 */
public interface JiraWorkflow {
	String STEP_STATUS_KEY = "jira.status.id";

	String getName();

	String getDescription();

	WorkflowDescriptor getDescriptor();

	boolean isDefault();

	/** The step linked to this status (a GenericValue with the field "id"), or null. */
	StepDescriptor getLinkedStep(GenericValue status);

	StepDescriptor getLinkedStep(Status status);

	/** The status id a step is linked to, or null. */
	String getLinkedStatusId(StepDescriptor step);

	/** The statuses of the steps, in step order. */
	List<Status> getLinkedStatusObjects();

	/** Every action: initial, global, common and the steps' actions. */
	Collection<ActionDescriptor> getAllActions();

	/** The actions whose unconditional result leads to this step. */
	Collection<ActionDescriptor> getActionsWithResult(StepDescriptor step);
}
