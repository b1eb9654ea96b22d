/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jirastandin.Components;

/**
 * The workflow actions an issue can take now: the actions of the workflow step linked to the
 * issue's status (step meta attribute jira.status.id), then the workflow's global actions. The
 * workflow is the one the host's WorkflowManager gives for the issue.
 */
public class IssueUtilsBean {

	/**
	 * Lists every action of the matched step and every global action without evaluating workflow
	 * conditions or the user's permissions, while Jira drops actions whose conditions fail.
	 */
	public Map<Integer, ActionDescriptor> loadAvailableActions(Issue issue) {
		Map<Integer, ActionDescriptor> actions = new LinkedHashMap<Integer, ActionDescriptor>();
		WorkflowManager workflows = Components.get(WorkflowManager.class);
		JiraWorkflow workflow = workflows == null || issue == null ? null : workflows.getWorkflow(issue);
		WorkflowDescriptor descriptor = workflow == null ? null : workflow.getDescriptor();
		if (descriptor == null || issue.getStatusId() == null) {
			return actions;
		}
		for (Object o : descriptor.getSteps()) {
			StepDescriptor step = (StepDescriptor) o;
			Object statusId = step.getMetaAttributes().get("jira.status.id");
			if (statusId != null && issue.getStatusId().equals(statusId.toString().trim())) {
				for (Object a : step.getActions()) {
					ActionDescriptor action = (ActionDescriptor) a;
					actions.put(action.getId(), action);
				}
				break;
			}
		}
		List<?> globals = descriptor.getGlobalActions();
		if (globals != null) {
			for (Object a : globals) {
				ActionDescriptor action = (ActionDescriptor) a;
				actions.put(action.getId(), action);
			}
		}
		return actions;
	}
}
