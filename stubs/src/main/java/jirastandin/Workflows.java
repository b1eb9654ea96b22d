/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowDescriptorStore;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowUtil;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * The workflows, kept in memory by name: the system workflow "jira" (from
 * jirastandin/default-workflow.xml, steps linked to the seeded statuses) and the ones saved
 * through WorkflowDescriptorStore. An issue's workflow comes from its project's workflow scheme.
 */
public class Workflows implements WorkflowManager, WorkflowDescriptorStore {
	public static final String DEFAULT_WORKFLOW = "jira";

	private final Map<String, StandInWorkflow> workflows = new LinkedHashMap<String, StandInWorkflow>();
	private final WorkflowSchemes schemes;

	public Workflows(WorkflowSchemes schemes) throws IOException, FactoryException {
		this.schemes = schemes;
		String xml;
		try (InputStream in = Workflows.class.getResourceAsStream("/jirastandin/default-workflow.xml")) {
			if (in == null) {
				throw new IOException("jirastandin/default-workflow.xml is not on the class path");
			}
			xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		workflows.put(DEFAULT_WORKFLOW, new StandInWorkflow(DEFAULT_WORKFLOW, "The default workflow of the stand-in host.",
				WorkflowUtil.convertXMLtoWorkflowDescriptor(xml), true));
	}

	public synchronized JiraWorkflow getDefaultWorkflow() {
		return workflows.get(DEFAULT_WORKFLOW);
	}

	public synchronized JiraWorkflow getWorkflow(String name) {
		return name == null ? null : workflows.get(name);
	}

	public JiraWorkflow getWorkflow(Issue issue) {
		if (issue == null || issue.getProjectObject() == null || issue.getIssueTypeObject() == null) {
			return getDefaultWorkflow();
		}
		return getWorkflow(issue.getProjectObject().getId(), issue.getIssueTypeObject().getId());
	}

	public synchronized JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
		JiraWorkflow workflow = workflows.get(schemes.workflowName(projectId, issueTypeId));
		return workflow != null ? workflow : getDefaultWorkflow();
	}

	public synchronized Collection<JiraWorkflow> getWorkflows() {
		return new ArrayList<JiraWorkflow>(workflows.values());
	}

	public synchronized void updateWorkflowNameAndDescription(String username, JiraWorkflow workflow, String newName, String newDescription) {
		if (workflow == null) {
			throw new IllegalArgumentException("no workflow");
		}
		StandInWorkflow stored = workflows.get(workflow.getName());
		if (stored == null || stored.isDefault()) {
			throw new IllegalArgumentException("workflow " + workflow.getName() + " cannot be changed");
		}
		if (newName != null && !newName.trim().isEmpty() && !newName.equals(stored.name)) {
			if (workflows.containsKey(newName)) {
				throw new IllegalArgumentException("a workflow named " + newName + " exists");
			}
			workflows.remove(stored.name);
			schemes.renameWorkflow(stored.name, newName);
			stored.name = newName;
			workflows.put(newName, stored);
		}
		stored.description = newDescription;
	}

	public synchronized boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) {
		if (name == null || name.trim().isEmpty() || descriptor == null) {
			throw new IllegalArgumentException("a workflow needs a name and a descriptor");
		}
		StandInWorkflow existing = workflows.get(name);
		if (existing != null) {
			if (!replace || existing.isDefault()) {
				return false;
			}
			existing.descriptor = descriptor;
			return true;
		}
		workflows.put(name, new StandInWorkflow(name, null, descriptor, false));
		return true;
	}

	/** The status a new issue of this project and type gets: the initial action's result step's status. */
	public String initialStatusId(Long projectId, String issueTypeId) {
		JiraWorkflow workflow = getWorkflow(projectId, issueTypeId);
		for (Object o : workflow.getDescriptor().getInitialActions()) {
			ResultDescriptor result = ((ActionDescriptor) o).getUnconditionalResult();
			StepDescriptor step = result == null ? null : workflow.getDescriptor().getStep(result.getStep());
			if (step != null) {
				return workflow.getLinkedStatusId(step);
			}
		}
		return null;
	}

	/** One workflow: its name, description and osworkflow descriptor. */
	static final class StandInWorkflow implements JiraWorkflow {
		private volatile String name;
		private volatile String description;
		private volatile WorkflowDescriptor descriptor;
		private final boolean systemWorkflow;

		StandInWorkflow(String name, String description, WorkflowDescriptor descriptor, boolean systemWorkflow) {
			this.name = name;
			this.description = description;
			this.descriptor = descriptor;
			this.systemWorkflow = systemWorkflow;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public WorkflowDescriptor getDescriptor() {
			return descriptor;
		}

		public boolean isDefault() {
			return systemWorkflow;
		}

		public StepDescriptor getLinkedStep(GenericValue status) {
			return status == null ? null : stepOfStatus(status.getString("id"));
		}

		public StepDescriptor getLinkedStep(Status status) {
			return status == null ? null : stepOfStatus(status.getId());
		}

		private StepDescriptor stepOfStatus(String statusId) {
			if (statusId == null) {
				return null;
			}
			for (Object o : descriptor.getSteps()) {
				StepDescriptor step = (StepDescriptor) o;
				if (statusId.equals(getLinkedStatusId(step))) {
					return step;
				}
			}
			return null;
		}

		public String getLinkedStatusId(StepDescriptor step) {
			Object id = step == null ? null : step.getMetaAttributes().get(STEP_STATUS_KEY);
			return id == null ? null : id.toString().trim();
		}

		public List<Status> getLinkedStatusObjects() {
			List<Status> statuses = new ArrayList<Status>();
			IssueStore issues = Components.get(IssueStore.class);
			if (issues == null) {
				return statuses;
			}
			for (Object o : descriptor.getSteps()) {
				String id = getLinkedStatusId((StepDescriptor) o);
				Status status = id == null ? null : issues.getStatus(id);
				if (status != null && !statuses.contains(status)) {
					statuses.add(status);
				}
			}
			return statuses;
		}

		public Collection<ActionDescriptor> getAllActions() {
			Map<Integer, ActionDescriptor> actions = new LinkedHashMap<Integer, ActionDescriptor>();
			for (Object o : descriptor.getInitialActions()) {
				actions.put(((ActionDescriptor) o).getId(), (ActionDescriptor) o);
			}
			for (Object o : descriptor.getGlobalActions()) {
				actions.put(((ActionDescriptor) o).getId(), (ActionDescriptor) o);
			}
			for (Object o : descriptor.getCommonActions().values()) {
				actions.put(((ActionDescriptor) o).getId(), (ActionDescriptor) o);
			}
			for (Object s : descriptor.getSteps()) {
				for (Object o : ((StepDescriptor) s).getActions()) {
					actions.put(((ActionDescriptor) o).getId(), (ActionDescriptor) o);
				}
			}
			return new ArrayList<ActionDescriptor>(actions.values());
		}

		public Collection<ActionDescriptor> getActionsWithResult(StepDescriptor step) {
			List<ActionDescriptor> found = new ArrayList<ActionDescriptor>();
			for (ActionDescriptor action : getAllActions()) {
				ResultDescriptor result = action.getUnconditionalResult();
				if (step != null && result != null && result.getStep() == step.getId()) {
					found.add(action);
				}
			}
			return found;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
