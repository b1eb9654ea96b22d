/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.workflow;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jirastandin.Components;
import jirastandin.Store;

/**
 * Runs a transition: the action must be one the issue's current step (the step linked to its
 * status) or the workflow's global actions offer. The issue moves to the status linked to the
 * action's unconditional result step, then the pre- and post-functions of the action and of that
 * result run in osworkflow's order (FunctionProvider classes named by the arg class.name, built
 * with constructor and setter injection from the host's components, given the transient vars
 * "issue", "actionId", "descriptor", "username" and the function's args), and then the issue is
 * stored. Functions of Jira itself (com.atlassian.jira.workflow.function.*) are not in the
 * stand-in: moving the status and storing the issue is what they do here. The transition runs as
 * the user set with setUsername (else the logged-in user).
 */
public class WorkflowTransitionUtilImpl implements WorkflowTransitionUtil {
	private static final Logger LOG = Logger.getLogger(WorkflowTransitionUtilImpl.class.getName());
	private static final String HOST_FUNCTIONS = "com.atlassian.jira.workflow.function.";

	private MutableIssue issue;
	private int actionId = -1;
	private String username;

	public void setIssue(MutableIssue issue) {
		this.issue = issue;
	}

	public void setAction(int actionId) {
		this.actionId = actionId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public ErrorCollection progress() {
		ErrorCollection errors = new SimpleErrorCollection();
		if (issue == null) {
			errors.addErrorMessage("No issue to transition.");
			return errors;
		}
		WorkflowManager workflows = Components.get(WorkflowManager.class);
		JiraWorkflow workflow = workflows == null ? null : workflows.getWorkflow(issue);
		if (workflow == null) {
			errors.addErrorMessage("No workflow for issue " + issue.getKey() + ".");
			return errors;
		}
		WorkflowDescriptor descriptor = workflow.getDescriptor();
		StepDescriptor current = workflow.getLinkedStep(issue.getStatusObject());
		// Only the action's presence is checked. Its conditions and validators are never
		// evaluated, while osworkflow runs both before it lets an action through.
		ActionDescriptor action = availableAction(descriptor, current, actionId);
		if (action == null) {
			errors.addErrorMessage("Action " + actionId + " is not available for " + issue.getKey() + " in status "
					+ (issue.getStatusObject() == null ? "none" : issue.getStatusObject().getName()) + " of workflow " + workflow.getName() + ".");
			return errors;
		}
		ResultDescriptor result = action.getUnconditionalResult();
		// Conditional results, splits and joins are ignored here; osworkflow takes the first
		// conditional result whose conditions pass and falls back to the unconditional one.
		StepDescriptor target = result == null ? null : result.getStep() == -1 ? current : descriptor.getStep(result.getStep());
		String statusId = workflow.getLinkedStatusId(target);
		if (statusId == null) {
			errors.addErrorMessage("The result of action " + action.getName() + " has no step with a status.");
			return errors;
		}

		User previous = Store.currentUser();
		Store store = Components.get(Store.class);
		User caller = username == null || store == null ? previous : store.getUser(username);
		Store.setCurrentUser(caller);
		try {
			Map<String, Object> transientVars = new HashMap<String, Object>();
			transientVars.put("issue", issue);
			transientVars.put("actionId", Integer.valueOf(action.getId()));
			transientVars.put("descriptor", descriptor);
			transientVars.put("username", caller == null ? null : caller.getName());
			// Keyed by the issue id (0 when none); in Jira the OSWorkflowEntry id is the issue's
			// workflow id, which need not equal the issue id.
			PropertySet ps = entryPropertySet(issue.getId());
			List<FunctionDescriptor> before = new ArrayList<FunctionDescriptor>();
			before.addAll(functions(action.getPreFunctions()));
			before.addAll(functions(result.getPreFunctions()));
			List<FunctionDescriptor> after = new ArrayList<FunctionDescriptor>();
			after.addAll(functions(result.getPostFunctions()));
			after.addAll(functions(action.getPostFunctions()));
			for (FunctionDescriptor function : before) {
				run(function, transientVars, ps);
			}
			issue.setStatusId(statusId);
			for (FunctionDescriptor function : after) {
				run(function, transientVars, ps);
			}
			issue.store();
		} catch (Exception e) {
			LOG.log(Level.WARNING, "transition " + actionId + " of " + issue.getKey() + " failed", e);
			errors.addErrorMessage("The transition failed: " + e.getMessage());
		} finally {
			Store.setCurrentUser(previous);
		}
		return errors;
	}

	/** The action when the current step or the global actions offer it; else null. */
	private static ActionDescriptor availableAction(WorkflowDescriptor descriptor, StepDescriptor current, int actionId) {
		if (current != null && current.getAction(actionId) != null) {
			return current.getAction(actionId);
		}
		for (Object o : descriptor.getGlobalActions()) {
			if (((ActionDescriptor) o).getId() == actionId) {
				return (ActionDescriptor) o;
			}
		}
		return null;
	}

	private static List<FunctionDescriptor> functions(List<?> list) {
		List<FunctionDescriptor> functions = new ArrayList<FunctionDescriptor>();
		if (list != null) {
			for (Object o : list) {
				functions.add((FunctionDescriptor) o);
			}
		}
		return functions;
	}

	private static PropertySet entryPropertySet(Long issueId) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("entityName", "OSWorkflowEntry");
		args.put("entityId", issueId == null ? Long.valueOf(0) : issueId);
		return PropertySetManager.getInstance("ofbiz", args);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void run(FunctionDescriptor function, Map<String, Object> transientVars, PropertySet ps) throws Exception {
		Map args = function.getArgs();
		Object className = args.get("class.name");
		// Functions of other types, such as beanshell, are skipped here; osworkflow runs them.
		if (!"class".equals(function.getType()) || className == null) {
			LOG.fine("skipping function of type " + function.getType());
			return;
		}
		String name = className.toString().trim();
		Class<?> type;
		try {
			type = Class.forName(name, true, WorkflowTransitionUtilImpl.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// Jira's own functions, among them the change history, reindex and issue event ones,
			// are skipped without error here, so a transition records no history and fires no
			// event.
			if (name.startsWith(HOST_FUNCTIONS)) {
				LOG.fine("host function " + name + ": done by the transition itself");
				return;
			}
			throw new IllegalStateException("post-function class " + name + " is not on the class path", e);
		}
		FunctionProvider provider = (FunctionProvider) Components.create(type);
		inject(provider);
		provider.execute(transientVars, new HashMap(args), ps);
	}

	/** Calls each one-argument setter whose parameter type is a registered component. */
	private static void inject(Object target) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().startsWith("set") && m.getParameterCount() == 1 && !m.getParameterTypes()[0].isPrimitive()
					&& m.getParameterTypes()[0] != String.class && m.getParameterTypes()[0] != Object.class) {
				Object component = Components.get(m.getParameterTypes()[0]);
				if (component != null) {
					m.invoke(target, component);
				}
			}
		}
	}
}
