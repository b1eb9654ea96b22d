/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

/**
 * The issue page (/browse/KEY, and /browse/PKEY for a project) and the create and edit pages
 * (/secure/CreateIssue.jspa, /secure/EditIssue.jspa). Custom fields are shown through their
 * types: the type's "view" or "edit" template with the type's getVelocityParameters; a form's
 * values go through the type's validateFromParams and getValueFromCustomFieldParams and are
 * stored through the issue store, which calls the fields' createValue and updateValue. Plain HTML.
 */
public class IssuePages {

	/** A section of the issue page below the fields; the issue tab panels are added this way. */
	public interface IssuePanel {
		void render(Issue issue, HttpServletRequest request, Writer out) throws Exception;
	}

	/** The page of a project (/browse/PKEY); returns false to leave it to the next one, or the plain project page. */
	public interface ProjectPage {
		boolean render(Project project, HttpServletRequest request, HttpServletResponse response) throws Exception;
	}

	static final List<IssuePanel> ISSUE_PANELS = new CopyOnWriteArrayList<IssuePanel>();
	static final List<ProjectPage> PROJECT_PAGES = new CopyOnWriteArrayList<ProjectPage>();

	private final CustomFields customFields;
	private final Screens screens;
	private final FieldOptions options;
	private final Store store;

	IssuePages(CustomFields customFields, Screens screens, FieldOptions options, Store store) {
		this.customFields = customFields;
		this.screens = screens;
		this.options = options;
		this.store = store;
	}

	HttpServlet browse() {
		return new Page("ViewIssue") {
			private static final long serialVersionUID = 1L;

			@Override
			void get(HttpServletRequest request, HttpServletResponse response) throws Exception {
				showBrowse(request, response);
			}
		};
	}

	HttpServlet create() {
		return new Page("CreateIssue") {
			private static final long serialVersionUID = 1L;

			@Override
			void get(HttpServletRequest request, HttpServletResponse response) throws Exception {
				showCreate(request, response, new SimpleErrorCollection(), null);
			}

			@Override
			void post(HttpServletRequest request, HttpServletResponse response) throws Exception {
				doCreate(request, response);
			}
		};
	}

	HttpServlet edit() {
		return new Page("EditIssue") {
			private static final long serialVersionUID = 1L;

			@Override
			void get(HttpServletRequest request, HttpServletResponse response) throws Exception {
				showEdit(request, response, new SimpleErrorCollection());
			}

			@Override
			void post(HttpServletRequest request, HttpServletResponse response) throws Exception {
				doEdit(request, response);
			}
		};
	}

	/** A page run with webwork's action context set, as the field types read it (name, request, parameters). */
	private abstract static class Page extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final String actionName;

		Page(String actionName) {
			this.actionName = actionName;
		}

		void get(HttpServletRequest request, HttpServletResponse response) throws Exception {
			response.sendError(405);
		}

		void post(HttpServletRequest request, HttpServletResponse response) throws Exception {
			response.sendError(405);
		}

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			request.setCharacterEncoding("UTF-8");
			ActionContext.setContext(new ActionContext());
			ServletActionContext.setRequest(request);
			ServletActionContext.setResponse(response);
			ActionContext.setParameters(request.getParameterMap());
			ActionContext.setName(actionName);
			try {
				if ("POST".equals(request.getMethod())) {
					post(request, response);
				} else {
					get(request, response);
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new ServletException(e);
			} finally {
				ActionContext.setContext(null);
			}
		}
	}

	// ---- the issue page

	private void showBrowse(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String key = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		if (key.endsWith("/")) {
			key = key.substring(0, key.length() - 1);
		}
		Issue issue = key.isEmpty() ? null : issues().getIssueObject(key.toUpperCase());
		if (issue == null) {
			Project project = key.isEmpty() ? null : Components.get(ProjectManager.class).getProjectObjByKeyIgnoreCase(key);
			if (project == null) {
				response.sendError(404, "no issue or project " + key);
				return;
			}
			for (ProjectPage page : PROJECT_PAGES) {
				if (page.render(project, request, response)) {
					return;
				}
			}
			showProject(project, request, response);
			return;
		}
		User user = Store.currentUser();
		PermissionManager permissions = Components.get(PermissionManager.class);
		if (permissions != null && !permissions.hasPermission(Permissions.BROWSE, issue, user)) {
			response.sendError(user == null ? 401 : 403, "you may not browse " + issue.getKey());
			return;
		}
		StringWriter body = new StringWriter();
		PrintWriter out = new PrintWriter(body);
		out.println("<h1 id=\"key-val\">" + h(issue.getKey()) + "</h1>");
		out.println("<h2 id=\"summary-val\">" + h(issue.getSummary()) + "</h2>");
		out.println("<p><a id=\"edit-issue\" href=\"" + base(request) + "/secure/EditIssue.jspa?id=" + issue.getId() + "\">Edit</a></p>");
		out.println("<table class=\"fields\">");
		row(out, "project", "Project", issue.getProjectObject() == null ? "" : link(request, issue.getProjectObject().getKey(),
				issue.getProjectObject().getName()));
		row(out, "type", "Type", issue.getIssueTypeObject() == null ? "" : h(issue.getIssueTypeObject().getName()));
		row(out, "status", "Status", issue.getStatusObject() == null ? "" : h(issue.getStatusObject().getName()));
		row(out, "priority", "Priority", issue.getPriorityObject() == null ? "" : h(issue.getPriorityObject().getName()));
		row(out, "assignee", "Assignee", issue.getAssigneeId() == null ? "Unassigned" : h(issue.getAssigneeId()));
		row(out, "reporter", "Reporter", h(issue.getReporterId()));
		row(out, "fixVersions", "Fix versions", versionNames(issue.getFixVersions()));
		row(out, "versions", "Affects versions", versionNames(issue.getAffectedVersions()));
		row(out, "components", "Components", componentNames(issue.getComponentObjects()));
		if (issue.getParentObject() != null) {
			row(out, "parent", "Parent", link(request, issue.getParentObject().getKey(), issue.getParentObject().getSummary()));
		}
		row(out, "environment", "Environment", h(issue.getEnvironment()));
		row(out, "created", "Created", h(issue.getCreated() == null ? null : issue.getCreated().toString()));
		row(out, "updated", "Updated", h(issue.getUpdated() == null ? null : issue.getUpdated().toString()));
		out.println("</table>");
		out.println("<h3>Description</h3><div id=\"description-val\">" + h(issue.getDescription()).replace("\n", "<br/>") + "</div>");
		Collection<Issue> subTasks = issue.getSubTaskObjects();
		if (subTasks != null && !subTasks.isEmpty()) {
			out.println("<h3>Sub-tasks</h3><ul id=\"subtasks\">");
			for (Issue subTask : subTasks) {
				out.println("<li>" + link(request, subTask.getKey(), subTask.getSummary()) + "</li>");
			}
			out.println("</ul>");
		}
		List<String> links = new ArrayList<String>();
		for (IssueLink l : Components.get(IssueLinkManager.class).getOutwardLinks(issue.getId())) {
			if (!l.getIssueLinkType().isSystemLinkType()) {
				links.add(h(l.getIssueLinkType().getOutward()) + " " + link(request, l.getDestinationObject().getKey(), l.getDestinationObject().getSummary()));
			}
		}
		for (IssueLink l : Components.get(IssueLinkManager.class).getInwardLinks(issue.getId())) {
			if (!l.getIssueLinkType().isSystemLinkType()) {
				links.add(h(l.getIssueLinkType().getInward()) + " " + link(request, l.getSourceObject().getKey(), l.getSourceObject().getSummary()));
			}
		}
		if (!links.isEmpty()) {
			out.println("<h3>Issue links</h3><ul id=\"links\"><li>" + String.join("</li><li>", links) + "</li></ul>");
		}
		List<CustomField> fields = relevantFields(issue, false);
		if (!fields.isEmpty()) {
			out.println("<h3>Custom fields</h3><table class=\"customfields\">");
			for (CustomField field : fields) {
				out.println("<tr id=\"rowFor" + field.getId() + "\"><th>" + h(field.getName()) + "</th><td id=\"" + field.getId() + "-val\">");
				out.flush();
				renderField(field, issue, "view", null, body);
				out.println("</td></tr>");
			}
			out.println("</table>");
		}
		for (IssuePanel panel : ISSUE_PANELS) {
			out.flush();
			try {
				panel.render(issue, request, body);
			} catch (Exception e) {
				out.println("<p class=\"error\">" + h(String.valueOf(e)) + "</p>");
			}
		}
		out.flush();
		page(response, issue.getKey() + " " + issue.getSummary(), request, body.toString());
	}

	private void showProject(Project project, HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringWriter body = new StringWriter();
		PrintWriter out = new PrintWriter(body);
		out.println("<h1>" + h(project.getName()) + " (" + h(project.getKey()) + ")</h1>");
		out.println("<p>Versions: " + versionNames(project.getVersions()) + "</p>");
		out.println("<p>Components: " + componentNames(project.getProjectComponents()) + "</p>");
		out.println("<ul id=\"issues\">");
		for (Long id : issues().getIssueIdsForProject(project.getId())) {
			Issue issue = issues().getIssueObject(id);
			if (issue != null) {
				out.println("<li>" + link(request, issue.getKey(), issue.getSummary()) + "</li>");
			}
		}
		out.println("</ul>");
		out.flush();
		page(response, project.getName(), request, body.toString());
	}

	// ---- create

	private void showCreate(HttpServletRequest request, HttpServletResponse response, ErrorCollection errors, MutableIssue entered)
			throws Exception {
		Project project = project(request);
		IssueType issueType = issueType(request);
		StringWriter body = new StringWriter();
		PrintWriter out = new PrintWriter(body);
		out.println("<h1>Create issue</h1>");
		errors(out, errors);
		if (project == null || issueType == null) {
			out.println("<form method=\"get\" action=\"" + base(request) + "/secure/CreateIssue.jspa\">");
			out.println("<p><label>Project <select name=\"pid\">");
			for (Project p : Components.get(ProjectManager.class).getProjectObjects()) {
				out.println("<option value=\"" + p.getId() + "\">" + h(p.getName()) + " (" + h(p.getKey()) + ")</option>");
			}
			out.println("</select></label></p><p><label>Issue type <select name=\"issuetype\">");
			for (IssueType type : constants().getAllIssueTypeObjects()) {
				out.println("<option value=\"" + h(type.getId()) + "\">" + h(type.getName()) + "</option>");
			}
			out.println("</select></label></p><p><input type=\"submit\" value=\"Next\"/></p></form>");
			out.flush();
			page(response, "Create issue", request, body.toString());
			return;
		}
		MutableIssue issue = entered != null ? entered : newIssue(project, issueType);
		out.println("<form method=\"post\" action=\"" + base(request) + "/secure/CreateIssue.jspa\">");
		out.println("<input type=\"hidden\" name=\"pid\" value=\"" + project.getId() + "\"/>");
		out.println("<input type=\"hidden\" name=\"issuetype\" value=\"" + h(issueType.getId()) + "\"/>");
		out.println("<p>Project: " + h(project.getName()) + ", issue type: " + h(issueType.getName()) + "</p>");
		if (issueType.isSubTask()) {
			out.println("<p><label>Parent issue key <input type=\"text\" name=\"parentIssueKey\" value=\""
					+ h(request.getParameter("parentIssueKey")) + "\"/></label></p>");
		}
		systemFields(out, request, project, issue, false);
		out.flush();
		customFieldForm(issue, errors, body);
		out.println("<p><input type=\"submit\" id=\"issue-create-submit\" value=\"Create\"/></p></form>");
		out.flush();
		page(response, "Create issue", request, body.toString());
	}

	private void doCreate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ErrorCollection errors = new SimpleErrorCollection();
		User user = Store.currentUser();
		Project project = project(request);
		IssueType issueType = issueType(request);
		if (user == null) {
			errors.addErrorMessage("You must log in to create an issue.");
		}
		if (project == null || issueType == null) {
			errors.addErrorMessage("Choose a project and an issue type.");
			showCreate(request, response, errors, null);
			return;
		}
		PermissionManager permissions = Components.get(PermissionManager.class);
		if (user != null && permissions != null && !permissions.hasPermission(Permissions.CREATE_ISSUE, project, user)) {
			errors.addErrorMessage("You may not create issues in " + project.getKey() + ".");
		}
		MutableIssue issue = newIssue(project, issueType);
		issue.setReporterId(user == null ? null : user.getName());
		setSystemFields(issue, request, project, errors);
		if (isBlank(request.getParameter("summary"))) {
			errors.addError("summary", "You must give a summary.");
		}
		if (issueType.isSubTask()) {
			String parentKey = request.getParameter("parentIssueKey");
			String parentId = request.getParameter("parentIssueId");
			Issue parent = !isBlank(parentKey) ? issues().getIssueObject(parentKey.trim().toUpperCase())
					: !isBlank(parentId) ? issues().getIssueObject(Long.valueOf(parentId.trim())) : null;
			if (parent == null) {
				errors.addError("parentIssueKey", "A sub-task needs its parent issue.");
			} else {
				issue.setParentId(parent.getId());
			}
		}
		Map<CustomField, Object> values = customFieldValues(issue, request, errors);
		for (Map.Entry<CustomField, Object> value : values.entrySet()) {
			if (!isEmpty(value.getValue())) {
				issue.setCustomFieldValue(value.getKey(), value.getValue());
			}
		}
		if (errors.hasAnyErrors()) {
			showCreate(request, response, errors, issue);
			return;
		}
		Issue created;
		try {
			created = issues().createIssueObject(user, issue);
		} catch (Exception e) {
			errors.addErrorMessage("The issue was not created: " + e.getMessage());
			showCreate(request, response, errors, issue);
			return;
		}
		response.sendRedirect(base(request) + "/browse/" + created.getKey());
	}

	// ---- edit

	private void showEdit(HttpServletRequest request, HttpServletResponse response, ErrorCollection errors) throws Exception {
		MutableIssue issue = issueToEdit(request);
		if (issue == null) {
			response.sendError(404, "no issue " + request.getParameter("id") + request.getParameter("key"));
			return;
		}
		StringWriter body = new StringWriter();
		PrintWriter out = new PrintWriter(body);
		out.println("<h1>Edit " + link(request, issue.getKey(), issue.getSummary()) + "</h1>");
		errors(out, errors);
		out.println("<form method=\"post\" action=\"" + base(request) + "/secure/EditIssue.jspa\">");
		out.println("<input type=\"hidden\" name=\"id\" value=\"" + issue.getId() + "\"/>");
		systemFields(out, request, issue.getProjectObject(), issue, true);
		out.flush();
		customFieldForm(issue, errors, body);
		out.println("<p><input type=\"submit\" id=\"issue-edit-submit\" value=\"Update\"/></p></form>");
		out.flush();
		page(response, "Edit " + issue.getKey(), request, body.toString());
	}

	private void doEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		MutableIssue issue = issueToEdit(request);
		if (issue == null) {
			response.sendError(404, "no issue " + request.getParameter("id") + request.getParameter("key"));
			return;
		}
		ErrorCollection errors = new SimpleErrorCollection();
		User user = Store.currentUser();
		PermissionManager permissions = Components.get(PermissionManager.class);
		if (user == null) {
			errors.addErrorMessage("You must log in to edit an issue.");
		} else if (permissions != null && !permissions.hasPermission(Permissions.EDIT_ISSUE, issue, user)) {
			errors.addErrorMessage("You may not edit " + issue.getKey() + ".");
		}
		if (request.getParameter("summary") != null && isBlank(request.getParameter("summary"))) {
			errors.addError("summary", "You must give a summary.");
		}
		setSystemFields(issue, request, issue.getProjectObject(), errors);
		Map<CustomField, Object> values = customFieldValues(issue, request, errors);
		if (errors.hasAnyErrors()) {
			showEdit(request, response, errors);
			return;
		}
		for (Map.Entry<CustomField, Object> value : values.entrySet()) {
			if (!sameValue(value.getKey().getValue(issue), value.getValue())) {
				issue.setCustomFieldValue(value.getKey(), value.getValue());
			}
		}
		try {
			issues().updateIssue(user, issue, EventDispatchOption.DO_NOT_DISPATCH, false);
		} catch (RuntimeException e) {
			errors.addErrorMessage("The issue was not updated: " + e.getMessage());
			showEdit(request, response, errors);
			return;
		}
		response.sendRedirect(base(request) + "/browse/" + issue.getKey());
	}

	private MutableIssue issueToEdit(HttpServletRequest request) {
		String id = request.getParameter("id");
		String key = request.getParameter("key");
		if (!isBlank(id) && id.trim().matches("\\d+")) {
			return issues().getIssueObject(Long.valueOf(id.trim()));
		}
		return isBlank(key) ? null : issues().getIssueObject(key.trim().toUpperCase());
	}

	// ---- system fields

	private void systemFields(PrintWriter out, HttpServletRequest request, Project project, Issue issue, boolean editing) {
		out.println("<p><label>Summary <input type=\"text\" name=\"summary\" size=\"80\" value=\""
				+ h(issue.getSummary() != null ? issue.getSummary() : request.getParameter("summary")) + "\"/></label></p>");
		out.println("<p><label>Priority <select name=\"priority\"><option value=\"\"></option>");
		String priority = issue.getPriorityObject() == null ? null : issue.getPriorityObject().getId();
		for (Priority p : constants().getPriorityObjects()) {
			out.println("<option value=\"" + h(p.getId()) + "\"" + (p.getId().equals(priority) ? " selected=\"selected\"" : "") + ">"
					+ h(p.getName()) + "</option>");
		}
		out.println("</select></label></p>");
		out.println("<p><label>Assignee <select name=\"assignee\"><option value=\"\">Unassigned</option>");
		for (Store.StandInUser u : store.getUsers()) {
			out.println("<option value=\"" + h(u.getName()) + "\"" + (u.getName().equals(issue.getAssigneeId()) ? " selected=\"selected\"" : "")
					+ ">" + h(u.getDisplayName()) + "</option>");
		}
		out.println("</select></label></p>");
		if (editing) {
			out.println("<p><label>Reporter <select name=\"reporter\">");
			for (Store.StandInUser u : store.getUsers()) {
				out.println("<option value=\"" + h(u.getName()) + "\"" + (u.getName().equals(issue.getReporterId()) ? " selected=\"selected\"" : "")
						+ ">" + h(u.getDisplayName()) + "</option>");
			}
			out.println("</select></label></p>");
		}
		if (project != null) {
			versionSelect(out, "fixVersions", "Fix versions", project.getVersions(), issue.getFixVersions());
			versionSelect(out, "versions", "Affects versions", project.getVersions(), issue.getAffectedVersions());
			out.println("<p><label>Components <input type=\"hidden\" name=\"components\" value=\"-1\"/><select name=\"components\" multiple=\"multiple\">");
			for (ProjectComponent c : project.getProjectComponents()) {
				out.println("<option value=\"" + c.getId() + "\"" + (contains(issue.getComponentObjects(), c.getId()) ? " selected=\"selected\"" : "")
						+ ">" + h(c.getName()) + "</option>");
			}
			out.println("</select></label></p>");
		}
		out.println("<p><label>Environment <input type=\"text\" name=\"environment\" size=\"60\" value=\"" + h(issue.getEnvironment())
				+ "\"/></label></p>");
		out.println("<p><label>Description<br/><textarea name=\"description\" rows=\"6\" cols=\"80\">" + h(issue.getDescription())
				+ "</textarea></label></p>");
	}

	private void versionSelect(PrintWriter out, String name, String label, Collection<Version> versions, Collection<Version> chosen) {
		out.println("<p><label>" + label + " <input type=\"hidden\" name=\"" + name + "\" value=\"-1\"/><select name=\"" + name
				+ "\" multiple=\"multiple\">");
		for (Version v : versions) {
			out.println("<option value=\"" + v.getId() + "\"" + (contains(chosen, v.getId()) ? " selected=\"selected\"" : "") + ">"
					+ h(v.getName()) + "</option>");
		}
		out.println("</select></label></p>");
	}

	/** Sets each system field whose parameter the request has. */
	private void setSystemFields(MutableIssue issue, HttpServletRequest request, Project project, ErrorCollection errors) {
		if (request.getParameter("summary") != null) {
			issue.setSummary(request.getParameter("summary").trim());
		}
		if (request.getParameter("description") != null) {
			issue.setDescription(request.getParameter("description"));
		}
		if (request.getParameter("environment") != null) {
			issue.setEnvironment(request.getParameter("environment"));
		}
		if (request.getParameter("priority") != null) {
			String priority = request.getParameter("priority").trim();
			if (!priority.isEmpty() && constants().getPriorityObject(priority) == null) {
				errors.addError("priority", "No priority " + priority + ".");
			} else {
				issue.setPriorityId(priority.isEmpty() ? null : priority);
			}
		}
		if (request.getParameter("assignee") != null) {
			issue.setAssigneeId(user(request.getParameter("assignee"), "assignee", errors));
		}
		if (request.getParameter("reporter") != null) {
			issue.setReporterId(user(request.getParameter("reporter"), "reporter", errors));
		}
		if (project != null) {
			if (request.getParameterValues("fixVersions") != null) {
				issue.setFixVersions(versions(project, request.getParameterValues("fixVersions"), "fixVersions", errors));
			}
			if (request.getParameterValues("versions") != null) {
				issue.setAffectedVersions(versions(project, request.getParameterValues("versions"), "versions", errors));
			}
			if (request.getParameterValues("components") != null) {
				List<ProjectComponent> chosen = new ArrayList<ProjectComponent>();
				for (String id : ids(request.getParameterValues("components"))) {
					ProjectComponent found = null;
					for (ProjectComponent c : project.getProjectComponents()) {
						if (c.getId().toString().equals(id) || c.getName().equalsIgnoreCase(id)) {
							found = c;
						}
					}
					if (found == null) {
						errors.addError("components", "No component " + id + " in " + project.getKey() + ".");
					} else {
						chosen.add(found);
					}
				}
				issue.setComponentObjects(chosen);
			}
		}
	}

	private String user(String name, String field, ErrorCollection errors) {
		if (isBlank(name)) {
			return null;
		}
		if (store.getUser(name.trim()) == null) {
			errors.addError(field, "No user " + name + ".");
		}
		return name.trim();
	}

	/** The project's versions named by id (or name); "-1" and blanks stand for none. */
	private List<Version> versions(Project project, String[] values, String field, ErrorCollection errors) {
		List<Version> chosen = new ArrayList<Version>();
		for (String id : ids(values)) {
			Version found = null;
			for (Version v : project.getVersions()) {
				if (v.getId().toString().equals(id) || v.getName().equals(id)) {
					found = v;
				}
			}
			if (found == null) {
				errors.addError(field, "No version " + id + " in " + project.getKey() + ".");
			} else {
				chosen.add(found);
			}
		}
		return chosen;
	}

	private static List<String> ids(String[] values) {
		List<String> ids = new ArrayList<String>();
		for (String value : values) {
			if (!isBlank(value) && !"-1".equals(value.trim())) {
				ids.add(value.trim());
			}
		}
		return ids;
	}

	// ---- custom fields

	/** The custom fields that apply to the issue's project and type; for forms, those on the Default Screen. */
	private List<CustomField> relevantFields(Issue issue, boolean onScreen) {
		FieldScreen screen = screens.getFieldScreen(Screens.DEFAULT_SCREEN_ID);
		List<CustomField> relevant = new ArrayList<CustomField>();
		for (CustomField field : customFields.getCustomFieldObjects()) {
			if (field.getRelevantConfig(issue) != null && (!onScreen || screen == null || screen.containsField(field.getId()))) {
				relevant.add(field);
			}
		}
		return relevant;
	}

	private void customFieldForm(Issue issue, ErrorCollection errors, Writer body) throws IOException {
		PrintWriter out = new PrintWriter(body);
		for (CustomField field : relevantFields(issue, true)) {
			out.println("<div class=\"field-group\" id=\"" + field.getId() + "-group\"><label>" + h(field.getName()) + "</label><br/>");
			out.flush();
			renderField(field, issue, "edit", errors.getErrors().get(field.getId()), body);
			out.println("</div>");
		}
		out.flush();
	}

	/** Renders the field's template of this name ("view", "edit") for the issue into the writer. */
	void renderField(CustomField field, Issue issue, String templateName, String fieldError, Writer out) throws IOException {
		CustomFieldType type = field.getCustomFieldType();
		FieldConfig config = field.getRelevantConfig(issue);
		try {
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("customField", field);
			context.put("issue", issue);
			FieldLayoutItem layoutItem = new FieldLayoutItem(field.getId(), false);
			context.put("fieldLayoutItem", layoutItem);
			context.put("config", config);
			context.put("textutils", new TextUtils());
			Object value = issue.getCustomFieldValue(field);
			if (value == null && issue.getId() == null) {
				value = type.getDefaultValue(config);
			}
			context.put("value", value);
			if (type instanceof MultiSelectCFType && config != null) {
				context.put("options", options.getOptions(config));
			}
			if (fieldError != null) {
				context.put("fieldError", fieldError);
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> parameters = type.getVelocityParameters(issue, field, layoutItem);
			if (parameters != null) {
				context.putAll(parameters);
			}
			String template = customFields.getTemplate(type, templateName);
			if (template == null) {
				out.write(h(value == null ? "" : String.valueOf(value)));
			} else {
				Components.get(TemplateRenderer.class).render(template, context, out);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			out.write("<p class=\"error\">" + h(field.getName() + ": " + e) + "</p>");
		}
		out.flush();
	}

	/**
	 * The value of each form custom field whose parameters the request has (the fields that apply
	 * to the issue and are on the Default Screen), checked through its type. For a select field,
	 * text that is not an option id names an issue: the option with that value is used (made
	 * when the configuration has none).
	 */
	private Map<CustomField, Object> customFieldValues(Issue issue, HttpServletRequest request, ErrorCollection errors) {
		Map<CustomField, Object> values = new java.util.LinkedHashMap<CustomField, Object>();
		@SuppressWarnings("unchecked")
		Map<String, String[]> parameters = request.getParameterMap();
		for (CustomField field : relevantFields(issue, true)) {
			CustomFieldParams params = new CustomFieldParams(field, parameters);
			if (params.getKeysAndValues().isEmpty()) {
				continue;
			}
			CustomFieldType type = field.getCustomFieldType();
			FieldConfig config = field.getRelevantConfig(issue);
			if (type instanceof MultiSelectCFType && config != null) {
				params.put(null, optionIds(field, config, params.getValuesForNullKey(), errors));
			}
			ErrorCollection fieldErrors = new SimpleErrorCollection();
			type.validateFromParams(params, fieldErrors, config);
			if (fieldErrors.hasAnyErrors()) {
				errors.addErrorCollection(fieldErrors);
				continue;
			}
			try {
				values.put(field, type.getValueFromCustomFieldParams(params));
			} catch (RuntimeException e) {
				errors.addError(field.getId(), "Invalid value for " + field.getName() + ": " + e.getMessage());
			}
		}
		return values;
	}

	private List<String> optionIds(CustomField field, FieldConfig config, Collection<String> values, ErrorCollection errors) {
		List<String> ids = new ArrayList<String>();
		Options configOptions = options.getOptions(config);
		for (String value : values) {
			String trimmed = value == null ? "" : value.trim();
			if (trimmed.isEmpty() || trimmed.equals("-1") || trimmed.matches("\\d+")) {
				ids.add(trimmed);
				continue;
			}
			for (String token : trimmed.split("[,\\s]+")) {
				if (token.isEmpty()) {
					continue;
				}
				Option option = configOptions.getOptionForValue(token, null);
				if (option == null) {
					Issue named = issues().getIssueObject(token.toUpperCase());
					if (named == null) {
						errors.addError(field.getId(), "'" + token + "' is not an issue key.");
						continue;
					}
					option = configOptions.getOptionForValue(named.getKey(), null);
					if (option == null) {
						option = options.createOption(config, null, 0L, named.getKey());
					}
				}
				ids.add(option.getOptionId().toString());
			}
		}
		return ids;
	}

	// ---- helpers

	private MutableIssue newIssue(Project project, IssueType issueType) {
		MutableIssue issue = Components.get(IssueFactory.class).getIssue();
		issue.setProjectId(project.getId());
		issue.setIssueTypeObject(issueType);
		return issue;
	}

	private static Project project(HttpServletRequest request) {
		String pid = request.getParameter("pid");
		ProjectManager projects = Components.get(ProjectManager.class);
		if (!isBlank(pid) && pid.trim().matches("\\d+")) {
			return projects.getProjectObj(Long.valueOf(pid.trim()));
		}
		String key = request.getParameter("project");
		return isBlank(key) ? null : projects.getProjectObjByKeyIgnoreCase(key.trim());
	}

	private IssueType issueType(HttpServletRequest request) {
		String id = request.getParameter("issuetype");
		if (isBlank(id)) {
			return null;
		}
		IssueType found = constants().getIssueTypeObject(id.trim());
		if (found == null) {
			for (IssueType type : constants().getAllIssueTypeObjects()) {
				if (type.getName().equalsIgnoreCase(id.trim())) {
					found = type;
				}
			}
		}
		return found;
	}

	private static IssueManager issues() {
		return Components.get(IssueManager.class);
	}

	private static ConstantsManager constants() {
		return Components.get(ConstantsManager.class);
	}

	/** Two field values are the same when both are empty, or equal (collections whatever their order). */
	static boolean sameValue(Object a, Object b) {
		if (isEmpty(a) || isEmpty(b)) {
			return isEmpty(a) && isEmpty(b);
		}
		if (a instanceof Collection && b instanceof Collection) {
			return new HashSet<Object>((Collection<?>) a).equals(new HashSet<Object>((Collection<?>) b));
		}
		return a.equals(b);
	}

	private static boolean isEmpty(Object value) {
		return value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())
				|| (value instanceof String && ((String) value).isEmpty());
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static boolean contains(Collection<?> items, Long id) {
		if (items != null) {
			for (Object item : items) {
				Long itemId = item instanceof Version ? ((Version) item).getId() : ((ProjectComponent) item).getId();
				if (id.equals(itemId)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String versionNames(Collection<Version> versions) {
		List<String> names = new ArrayList<String>();
		if (versions != null) {
			for (Version v : versions) {
				names.add(h(v.getName()));
			}
		}
		return String.join(", ", names);
	}

	private static String componentNames(Collection<ProjectComponent> components) {
		List<String> names = new ArrayList<String>();
		if (components != null) {
			for (ProjectComponent c : components) {
				names.add(h(c.getName()));
			}
		}
		return String.join(", ", names);
	}

	private static void row(PrintWriter out, String id, String label, String html) {
		out.println("<tr><th>" + label + "</th><td id=\"" + id + "-val\">" + (html == null ? "" : html) + "</td></tr>");
	}

	private static void errors(PrintWriter out, ErrorCollection errors) {
		if (!errors.hasAnyErrors()) {
			return;
		}
		out.println("<ul class=\"errors\">");
		for (String message : errors.getErrorMessages()) {
			out.println("<li>" + h(message) + "</li>");
		}
		for (Map.Entry<String, String> error : errors.getErrors().entrySet()) {
			out.println("<li>" + h(error.getKey()) + ": " + h(error.getValue()) + "</li>");
		}
		out.println("</ul>");
	}

	private static String link(HttpServletRequest request, String key, String text) {
		return "<a href=\"" + base(request) + "/browse/" + h(key) + "\">" + h(key) + "</a> " + h(text);
	}

	private static String base(HttpServletRequest request) {
		return request == null ? "" : request.getContextPath();
	}

	static String h(String text) {
		return text == null ? "" : StringEscapeUtils.escapeHtml(text);
	}

	private static void page(HttpServletResponse response, String title, HttpServletRequest request, String body) throws IOException {
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		User user = Store.currentUser();
		out.println("<html><head><title>" + h(title) + "</title><meta name=\"atlassian-token\" content=\""
				+ Components.get(XsrfTokenGenerator.class).generateToken(request) + "\"></head><body id=\"jira\">");
		out.println("<p class=\"header\"><a href=\"" + base(request) + "/secure/CreateIssue.jspa\">Create issue</a> | "
				+ (user == null ? "anonymous" : h(user.getName())) + "</p>");
		out.println(body);
		out.println("</body></html>");
	}
}
