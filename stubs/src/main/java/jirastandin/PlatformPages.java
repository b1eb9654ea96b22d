/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilImpl;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The platform's admin pages (administrators only), plain HTML:
 * <ul>
 * <li>/secure/admin/workflows/ListWorkflows.jspa: the workflows and schemes, a scheme for a project; with
 * ?workflow=NAME its steps and transitions and each transition's post-functions (those of a
 * workflow-function module shown with the module's "view"); post-functions are added with the
 * module's "input-parameters" screen, changed with its "edit-parameters" screen (the factory's
 * getDescriptorParams makes the args, and class.name is the module's function-class) or
 * removed.</li>
 * <li>/secure/admin/ViewServices.jspa: the Jira services; add one by name, class and delay in milliseconds,
 * or remove one.</li>
 * <li>/secure/WorkflowUIDispatcher.jspa?id=ISSUE_ID&amp;action=ACTION_ID (GET or POST): runs the
 * transition on the issue as the logged-in user (who needs EDIT_ISSUE on it) and goes to
 * /browse/KEY, or shows why it did not; the issue page shows a button for each transition that
 * the issue's status offers.</li>
 * </ul>
 */
final class PlatformPages {
	static final String WORKFLOWS = "/secure/admin/workflows/ListWorkflows.jspa";
	static final String SERVICES = "/secure/admin/ViewServices.jspa";
	static final String TRANSITION = "/secure/WorkflowUIDispatcher.jspa";

	private PlatformPages() {
	}

	static void add(ServletContextHandler context, ClassLoader loader, PluginDescriptor plugin) {
		context.addServlet(new ServletHolder(new WorkflowsPage(loader, plugin)), WORKFLOWS);
		context.addServlet(new ServletHolder(new ServicesPage(loader)), SERVICES);
		context.addServlet(new ServletHolder(new TransitionPage()), TRANSITION);
		IssuePages.ISSUE_PANELS.add(PlatformPages::transitions);
	}

	/** The issue page's transitions: a button for each action that the issue's current step offers. */
	static void transitions(com.atlassian.jira.issue.Issue issue, HttpServletRequest request, java.io.Writer out) throws IOException {
		JiraWorkflow workflow = Components.get(WorkflowManager.class).getWorkflow(issue);
		StepDescriptor step = workflow.getLinkedStep(issue.getStatusObject());
		if (step == null || step.getActions().isEmpty()) {
			return;
		}
		out.write("<h3>Workflow</h3><p id=\"transitions\">");
		for (Object a : step.getActions()) {
			ActionDescriptor action = (ActionDescriptor) a;
			out.write("<form method=\"post\" action=\"" + request.getContextPath() + TRANSITION + "?id=" + issue.getId() + "&amp;action=" + action.getId()
					+ "\" style=\"display:inline\"><input type=\"submit\" value=\"" + esc(action.getName()) + "\"/></form> ");
		}
		out.write("</p>");
	}

	static String esc(Object value) {
		if (value == null) {
			return "";
		}
		String s = value.toString();
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			case '&':
				b.append("&amp;");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '\'':
				b.append("&#39;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

	static String url(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	/** False (after a 403 page) unless the logged-in user is an administrator. */
	static boolean admin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Store store = Components.get(Store.class);
		if (Store.currentUser() != null && store != null && store.isAdmin(Store.currentUser().getName())) {
			return true;
		}
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().println("<html><body><p>Administrators only. <a href=\"" + request.getContextPath()
				+ "/login.jsp\">Log in</a></p></body></html>");
		return false;
	}

	static PrintWriter page(HttpServletResponse response, String title) throws IOException {
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>");
		return out;
	}

	/** Workflows, schemes and post-functions. */
	static final class WorkflowsPage extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final ClassLoader loader;
		private final PluginDescriptor plugin;

		WorkflowsPage(ClassLoader loader, PluginDescriptor plugin) {
			this.loader = loader;
			this.plugin = plugin;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (!admin(request, response)) {
				return;
			}
			WorkflowManager workflows = Components.get(WorkflowManager.class);
			String name = request.getParameter("workflow");
			JiraWorkflow workflow = name == null ? null : workflows.getWorkflow(name);
			if (workflow == null) {
				list(request, response);
				return;
			}
			String self = request.getContextPath() + WORKFLOWS;
			String actionId = request.getParameter("action");
			ActionDescriptor action = actionId == null ? null : action(workflow, actionId);
			if (action != null && (request.getParameter("add") != null || request.getParameter("edit") != null)) {
				functionForm(request, response, workflow, action);
				return;
			}
			PrintWriter out = page(response, "Workflow " + workflow.getName());
			out.println("<p>" + esc(workflow.getDescription()) + "</p><p><a href=\"" + self + "\">All workflows</a></p>");
			for (Object s : workflow.getDescriptor().getSteps()) {
				StepDescriptor step = (StepDescriptor) s;
				out.println("<h2>Step " + step.getId() + ": " + esc(step.getName()) + " (status " + esc(statusName(workflow.getLinkedStatusId(step))) + ")</h2><ul>");
				for (Object a : step.getActions()) {
					ActionDescriptor transition = (ActionDescriptor) a;
					ResultDescriptor result = transition.getUnconditionalResult();
					StepDescriptor target = result == null ? null : workflow.getDescriptor().getStep(result.getStep());
					out.println("<li id=\"action-" + transition.getId() + "\">Transition " + transition.getId() + ": " + esc(transition.getName()) + " &rarr; "
							+ esc(target == null ? "(same step)" : target.getName()) + "<ol>");
					List<?> functions = result == null ? java.util.Collections.emptyList() : result.getPostFunctions();
					for (int i = 0; i < functions.size(); i++) {
						FunctionDescriptor function = (FunctionDescriptor) functions.get(i);
						PluginDescriptor.Module module = moduleOf(function);
						out.println("<li>" + esc(function.getArgs().get("class.name")) + " " + esc(function.getArgs()));
						if (module != null) {
							out.println("<div class=\"function-view\">" + PlatformHost.render(module, "view", factory(module).getVelocityParams("view", function)) + "</div>");
							out.println("<a href=\"" + self + "?workflow=" + url(workflow.getName()) + "&amp;action=" + transition.getId() + "&amp;edit=" + i + "\">Edit</a>");
						}
						out.println("<form method=\"post\" action=\"" + self + "\" style=\"display:inline\"><input type=\"hidden\" name=\"do\" value=\"remove\"/>"
								+ hidden("workflow", workflow.getName()) + hidden("action", String.valueOf(transition.getId())) + hidden("function", String.valueOf(i))
								+ "<input type=\"submit\" value=\"Remove\"/></form></li>");
					}
					out.println("</ol>");
					List<PluginDescriptor.Module> modules = plugin.modules("workflow-function");
					if (!modules.isEmpty() && !workflow.isDefault()) {
						out.println("<form method=\"get\" action=\"" + self + "\">" + hidden("workflow", workflow.getName()) + hidden("action", String.valueOf(transition.getId()))
								+ "<select name=\"add\">");
						for (PluginDescriptor.Module module : modules) {
							out.println("<option value=\"" + esc(module.key) + "\">" + esc(module.element.getAttribute("name").isEmpty() ? module.key : module.element.getAttribute("name")) + "</option>");
						}
						out.println("</select><input type=\"submit\" value=\"Add post-function\"/></form>");
					}
					out.println("</li>");
				}
				out.println("</ul>");
			}
			out.println("</body></html>");
		}

		private void list(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String self = request.getContextPath() + WORKFLOWS;
			WorkflowManager workflows = Components.get(WorkflowManager.class);
			WorkflowSchemeManager schemes = Components.get(WorkflowSchemeManager.class);
			PrintWriter out = page(response, "Workflows");
			out.println("<table border=\"1\"><tr><th>Workflow</th><th>Description</th><th>Steps</th></tr>");
			for (JiraWorkflow workflow : workflows.getWorkflows()) {
				out.println("<tr><td><a href=\"" + self + "?workflow=" + url(workflow.getName()) + "\">" + esc(workflow.getName()) + "</a>" + (workflow.isDefault() ? " (system)" : "")
						+ "</td><td>" + esc(workflow.getDescription()) + "</td><td>" + workflow.getDescriptor().getSteps().size() + "</td></tr>");
			}
			out.println("</table><h2>Workflow schemes</h2><table border=\"1\"><tr><th>Scheme</th><th>Issue type id &rarr; workflow (0: all others)</th></tr>");
			for (Scheme scheme : schemes.getSchemeObjects()) {
				out.println("<tr><td>" + esc(scheme.getName()) + "</td><td>" + esc(schemes.getWorkflowMap(scheme)) + "</td></tr>");
			}
			out.println("</table><h2>Projects</h2><table border=\"1\"><tr><th>Project</th><th>Workflow scheme</th></tr>");
			Store store = Components.get(Store.class);
			for (Project project : store.getProjects()) {
				out.println("<tr><td>" + esc(project.getKey()) + "</td><td>" + esc(schemes.getSchemeFor(project).getName()) + "</td></tr>");
			}
			out.println("</table><form method=\"post\" action=\"" + self + "\"><input type=\"hidden\" name=\"do\" value=\"assign\"/>Project <select name=\"project\">");
			for (Project project : store.getProjects()) {
				out.println("<option value=\"" + esc(project.getKey()) + "\">" + esc(project.getKey()) + "</option>");
			}
			out.println("</select> uses scheme <select name=\"scheme\">");
			for (Scheme scheme : schemes.getSchemeObjects()) {
				out.println("<option value=\"" + scheme.getId() + "\">" + esc(scheme.getName()) + "</option>");
			}
			out.println("</select><input type=\"submit\" value=\"Set\"/></form></body></html>");
		}

		/** The module's input-parameters (add) or edit-parameters (edit) screen in a form. */
		private void functionForm(HttpServletRequest request, HttpServletResponse response, JiraWorkflow workflow, ActionDescriptor action) throws IOException {
			String self = request.getContextPath() + WORKFLOWS;
			boolean edit = request.getParameter("edit") != null;
			FunctionDescriptor function = null;
			PluginDescriptor.Module module;
			if (edit) {
				function = function(action, request.getParameter("edit"));
				module = function == null ? null : moduleOf(function);
			} else {
				module = module(request.getParameter("add"));
			}
			if (module == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "no such workflow function");
				return;
			}
			String resource = edit ? "edit-parameters" : "input-parameters";
			PrintWriter out = page(response, (edit ? "Edit " : "Add ") + module.key + " on " + action.getName());
			out.println("<form method=\"post\" action=\"" + self + "\">" + hidden("do", edit ? "edit" : "add") + hidden("workflow", workflow.getName())
					+ hidden("action", String.valueOf(action.getId())) + hidden("module", module.key)
					+ (edit ? hidden("function", request.getParameter("edit")) : ""));
			out.println(PlatformHost.render(module, resource, factory(module).getVelocityParams(resource, function)));
			out.println("<input type=\"submit\" value=\"" + (edit ? "Update" : "Add") + "\"/></form></body></html>");
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (!admin(request, response)) {
				return;
			}
			String self = request.getContextPath() + WORKFLOWS;
			String command = request.getParameter("do");
			if ("assign".equals(command)) {
				WorkflowSchemeManager schemes = Components.get(WorkflowSchemeManager.class);
				Project project = Components.get(Store.class).getProject(request.getParameter("project"));
				Scheme scheme = schemes.getSchemeObject(Long.valueOf(request.getParameter("scheme")));
				schemes.addSchemeToProject(project, scheme);
				response.sendRedirect(self);
				return;
			}
			// POST does not check isDefault, so the system workflow can be changed here, unlike
			// Jira, where the system workflow is read-only; only the GET page hides the add form
			// for it.
			JiraWorkflow workflow = Components.get(WorkflowManager.class).getWorkflow(request.getParameter("workflow"));
			ActionDescriptor action = workflow == null ? null : action(workflow, request.getParameter("action"));
			if (action == null || action.getUnconditionalResult() == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "no such workflow transition");
				return;
			}
			@SuppressWarnings("unchecked")
			List<Object> functions = action.getUnconditionalResult().getPostFunctions();
			// Post-functions are added, changed and removed directly in the live descriptor's
			// list, with no draft and no WorkflowManager save, unlike Jira, which edits a draft
			// copy of an active workflow until it is published.
			synchronized (functions) {
				if ("remove".equals(command) || "edit".equals(command)) {
					FunctionDescriptor function = function(action, request.getParameter("function"));
					if (function == null) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, "no such post-function");
						return;
					}
					if ("remove".equals(command)) {
						functions.remove(function);
					} else {
						fill(function, module(request.getParameter("module")), request);
					}
				} else if ("add".equals(command)) {
					PluginDescriptor.Module module = module(request.getParameter("module"));
					if (module == null) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, "no such workflow function");
						return;
					}
					FunctionDescriptor function = new FunctionDescriptor();
					function.setType("class");
					fill(function, module, request);
					functions.add(function);
				}
			}
			response.sendRedirect(self + "?workflow=" + url(workflow.getName()) + "#action-" + action.getId());
		}

		/** The function's args: the factory's descriptor params from the form, and class.name. */
		@SuppressWarnings("unchecked")
		private void fill(FunctionDescriptor function, PluginDescriptor.Module module, HttpServletRequest request) {
			Map<String, Object> form = new HashMap<String, Object>();
			for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
				form.put(parameter.getKey(), parameter.getValue());
			}
			for (String own : new String[] { "do", "workflow", "action", "module", "function", "os_username" }) {
				form.remove(own);
			}
			Map<String, ?> params = factory(module).getDescriptorParams(form);
			function.getArgs().clear();
			function.getArgs().putAll(params);
			List<String> classes = module.children("function-class");
			function.getArgs().put("class.name", classes.isEmpty() ? module.className : classes.get(0));
		}

		private static ActionDescriptor action(JiraWorkflow workflow, String id) {
			try {
				return workflow.getDescriptor().getAction(Integer.parseInt(id.trim()));
			} catch (RuntimeException e) {
				return null;
			}
		}

		private static FunctionDescriptor function(ActionDescriptor action, String index) {
			try {
				return (FunctionDescriptor) action.getUnconditionalResult().getPostFunctions().get(Integer.parseInt(index.trim()));
			} catch (RuntimeException e) {
				return null;
			}
		}

		private PluginDescriptor.Module module(String key) {
			for (PluginDescriptor.Module module : plugin.modules("workflow-function")) {
				if (module.key.equals(key)) {
					return module;
				}
			}
			return null;
		}

		/** The workflow-function module whose function-class this function runs, or null. */
		private PluginDescriptor.Module moduleOf(FunctionDescriptor function) {
			Object className = function.getArgs().get("class.name");
			for (PluginDescriptor.Module module : plugin.modules("workflow-function")) {
				if (className != null && module.children("function-class").contains(className.toString().trim())) {
					return module;
				}
			}
			return null;
		}

		private WorkflowPluginFactory factory(PluginDescriptor.Module module) {
			try {
				return (WorkflowPluginFactory) Components.create(loader.loadClass(module.className));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("workflow function factory " + module.className + " is not on the class path", e);
			}
		}

		private static String statusName(String statusId) {
			IssueStore issues = Components.get(IssueStore.class);
			Object status = statusId == null || issues == null ? null : issues.getStatus(statusId);
			return status == null ? statusId : ((com.atlassian.jira.issue.status.Status) status).getName() + " [" + statusId + "]";
		}

		private static String hidden(String name, String value) {
			return "<input type=\"hidden\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\"/>";
		}
	}

	/** The Jira services: list, add by class name, remove. */
	static final class ServicesPage extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final ClassLoader loader;

		ServicesPage(ClassLoader loader) {
			this.loader = loader;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (!admin(request, response)) {
				return;
			}
			String self = request.getContextPath() + SERVICES;
			PrintWriter out = page(response, "Services");
			if (request.getParameter("error") != null) {
				out.println("<p class=\"error\">" + esc(request.getParameter("error")) + "</p>");
			}
			out.println("<table border=\"1\"><tr><th>Name</th><th>Class</th><th>Delay (ms)</th><th>Last run</th><th>Last failure</th><th></th></tr>");
			for (JiraServiceContainer service : Components.get(ServiceManager.class).getServices()) {
				out.println("<tr><td>" + esc(service.getName()) + "</td><td>" + esc(service.getServiceClass()) + "</td><td>" + service.getDelay() + "</td><td>"
						+ esc(service.getLastRun()) + "</td><td>" + esc(service.getLastError()) + "</td><td><form method=\"post\" action=\"" + self + "\">"
						+ "<input type=\"hidden\" name=\"do\" value=\"remove\"/><input type=\"hidden\" name=\"name\" value=\"" + esc(service.getName())
						+ "\"/><input type=\"submit\" value=\"Remove\"/></form></td></tr>");
			}
			out.println("</table><h2>Add a service</h2><form method=\"post\" action=\"" + self + "\"><input type=\"hidden\" name=\"do\" value=\"add\"/>"
					+ "Name <input name=\"name\"/> Class <input name=\"clazz\" size=\"60\"/> Delay (ms) <input name=\"delay\" value=\"60000\"/>"
					+ "<input type=\"submit\" value=\"Add\"/></form></body></html>");
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (!admin(request, response)) {
				return;
			}
			String self = request.getContextPath() + SERVICES;
			ServiceManager services = Components.get(ServiceManager.class);
			try {
				if ("remove".equals(request.getParameter("do"))) {
					services.removeServiceByName(request.getParameter("name"));
				} else {
					String className = request.getParameter("clazz") == null ? "" : request.getParameter("clazz").trim();
					services.addService(request.getParameter("name"), loader.loadClass(className), Long.parseLong(request.getParameter("delay").trim()));
				}
			} catch (Exception e) {
				response.sendRedirect(self + "?error=" + url(e.toString()));
				return;
			}
			response.sendRedirect(self);
		}
	}

	/** Runs one transition of an issue as the logged-in user. */
	static final class TransitionPage extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			doPost(request, response);
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			IssueManager issues = Components.get(IssueManager.class);
			MutableIssue issue;
			int action;
			try {
				issue = issues.getIssueObject(Long.valueOf(request.getParameter("id").trim()));
				action = Integer.parseInt(request.getParameter("action").trim());
			} catch (RuntimeException e) {
				issue = null;
				action = -1;
			}
			if (issue == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "no such issue or action");
				return;
			}
			User user = Store.currentUser();
			PermissionManager permissions = Components.get(PermissionManager.class);
			if (user == null || permissions == null || !permissions.hasPermission(Permissions.EDIT_ISSUE, issue, user)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "You may not change " + issue.getKey() + ".");
				return;
			}
			// The transition runs at once, with no transition screen, unlike Jira, whose
			// WorkflowUIDispatcher first shows the action's screen when the action has one.
			WorkflowTransitionUtil transition = new WorkflowTransitionUtilImpl();
			transition.setIssue(issue);
			transition.setAction(action);
			transition.setUsername(user.getName());
			ErrorCollection errors = transition.progress();
			if (!errors.hasAnyErrors()) {
				response.sendRedirect(request.getContextPath() + "/browse/" + issue.getKey());
				return;
			}
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			PrintWriter out = page(response, "Transition of " + issue.getKey());
			out.println("<ul class=\"errors\">");
			for (String message : errors.getErrorMessages()) {
				out.println("<li>" + esc(message) + "</li>");
			}
			out.println("</ul><p><a href=\"" + request.getContextPath() + "/browse/" + url(issue.getKey()) + "\">" + esc(issue.getKey()) + "</a></p></body></html>");
		}
	}
}
