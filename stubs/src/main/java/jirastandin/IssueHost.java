/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.IssueUtilsBean;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

/**
 * The host's issues, projects, constants, users, links and search: registers their components,
 * and adds Jira's own basic pages that a user needs to enter data (administrators: projects with
 * categories, versions, components, users, custom fields; every logged-in user: saved filters).
 */
public final class IssueHost {
	static final String PROJECTS = "/secure/admin/ViewProjects.jspa";
	static final String ADD_PROJECT = "/secure/admin/AddProject.jspa";
	static final String ADD_CATEGORY = "/secure/admin/AddProjectCategory.jspa";
	static final String ADD_VERSION = "/secure/admin/AddVersion.jspa";
	static final String ADD_COMPONENT = "/secure/admin/AddComponent.jspa";
	static final String ADD_USER = "/secure/admin/AddUser.jspa";
	static final String CUSTOM_FIELDS = "/secure/admin/ViewCustomFields.jspa";
	static final String FILTERS = "/secure/ManageFilters.jspa";

	private IssueHost() {
	}

	public static void register(Store store, ClassLoader loader, PluginDescriptor plugin) throws Exception {
		IssueStore issues = new IssueStore(store);
		ProjectManagers.PermissionRules permissions = new ProjectManagers.PermissionRules(store);
		IssueManagers.Issues issueManager = new IssueManagers.Issues(issues);
		IssueManagers.Links links = new IssueManagers.Links(issues);
		IssueManagers.Constants constants = new IssueManagers.Constants(issues);
		IssueManagers.Comments comments = new IssueManagers.Comments(issues);
		IssueManagers.Worklogs worklogs = new IssueManagers.Worklogs(issues);
		IssueSearch search = new IssueSearch(issues, permissions);
		ProjectManagers.Projects projects = new ProjectManagers.Projects(store, issues, permissions);
		ProjectManagers.Users users = new ProjectManagers.Users(store);
		Components.register(IssueStore.class, issues);
		Components.register(PermissionManager.class, permissions);
		Components.register(IssueManager.class, issueManager);
		Components.register(IssueFactory.class, issueManager);
		Components.register(IssueIndexManager.class, issueManager);
		Components.register(IssueService.class, new IssueManagers.Service(issues, permissions));
		Components.register(IssueUtilsBean.class, new IssueUtilsBean());
		Components.register(IssueLinkManager.class, links);
		Components.register(IssueLinkTypeManager.class, links);
		Components.register(SubTaskManager.class, links);
		Components.register(ConstantsManager.class, constants);
		Components.register(IssueTypeManager.class, constants);
		Components.register(StatusManager.class, constants);
		Components.register(CommentManager.class, comments);
		Components.register(ChangeHistoryManager.class, comments);
		Components.register(TemplateIssueFactory.class, comments);
		Components.register(WorklogManager.class, worklogs);
		Components.register(WorklogService.class, worklogs);
		Components.register(SearchService.class, search);
		Components.register(SearchProvider.class, search);
		Components.register(SearchRequestService.class, search);
		Components.register(ProjectManager.class, projects);
		Components.register(VersionManager.class, projects);
		Components.register(ProjectComponentManager.class, projects);
		Components.register(ProjectService.class, projects);
		Components.register(PermissionSchemeManager.class, projects);
		Components.register(UserUtil.class, users);
		Components.register(UserManager.class, users);
	}

	public static void addPages(ServletContextHandler context) {
		Pages pages = new Pages(Components.get(Store.class));
		for (String path : new String[] { PROJECTS, ADD_PROJECT, ADD_CATEGORY, ADD_VERSION, ADD_COMPONENT, ADD_USER, CUSTOM_FIELDS, FILTERS }) {
			context.addServlet(new ServletHolder("issue-host " + path, pages), path);
		}
	}

	/** The plain pages: GET shows the form (and what exists), POST acts and goes back to the list. */
	static class Pages extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final Store store;

		Pages(Store store) {
			this.store = store;
		}

		private static String h(Object text) {
			return text == null ? "" : StringEscapeUtils.escapeHtml(text.toString());
		}

		private static String param(HttpServletRequest request, String name) {
			String value = request.getParameter(name);
			return value == null || value.trim().isEmpty() ? null : value.trim();
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			show(request, response, new ArrayList<String>(), HttpServletResponse.SC_OK);
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			request.setCharacterEncoding("UTF-8");
			String path = request.getServletPath();
			User user = Store.currentUser();
			List<String> errors = new ArrayList<String>();
			if (!allowed(path, user)) {
				show(request, response, errors, 0);
				return;
			}
			try {
				switch (path) {
				case ADD_PROJECT:
					addProject(request, user, errors);
					break;
				case ADD_CATEGORY:
					Components.get(ProjectManager.class).createProjectCategory(param(request, "name"), param(request, "description"));
					break;
				case ADD_VERSION:
					addVersion(request, errors);
					break;
				case ADD_COMPONENT:
					Project project = project(request, errors);
					if (project != null) {
						Components.get(ProjectComponentManager.class).create(param(request, "name"), param(request, "description"), null, 0,
								project.getId());
					}
					break;
				case ADD_USER:
					addUser(request, errors);
					break;
				case CUSTOM_FIELDS:
					addCustomField(request, errors);
					break;
				case FILTERS:
					saveFilter(request, user, errors);
					break;
				default:
					response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
					return;
				}
			} catch (RuntimeException e) {
				errors.add(e.getMessage() == null ? e.toString() : e.getMessage());
			}
			if (!errors.isEmpty()) {
				show(request, response, errors, HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			response.sendRedirect(request.getContextPath() + (FILTERS.equals(path) || CUSTOM_FIELDS.equals(path) ? path : PROJECTS));
		}

		private boolean allowed(String path, User user) {
			return user != null && (FILTERS.equals(path) || store.isAdmin(user.getName()));
		}

		private Project project(HttpServletRequest request, List<String> errors) {
			String key = param(request, "projectKey");
			Project project = key == null ? null : store.getProject(key);
			if (project == null) {
				errors.add("There is no project with the key '" + (key == null ? "" : key) + "'.");
			}
			return project;
		}

		private void addProject(HttpServletRequest request, User user, List<String> errors) {
			ProjectService service = Components.get(ProjectService.class);
			String lead = param(request, "lead") == null ? user.getName() : param(request, "lead");
			String key = param(request, "key") == null ? null : param(request, "key").toUpperCase();
			ProjectService.CreateProjectValidationResult result = service.validateCreateProject(user, param(request, "name"), key,
					param(request, "description"), lead, null, null);
			if (!result.isValid()) {
				addAll(errors, result.getErrorCollection());
				return;
			}
			Project project = service.createProject(result);
			String categoryName = param(request, "category");
			if (categoryName != null) {
				ProjectManager projects = Components.get(ProjectManager.class);
				ProjectCategory category = projects.getProjectCategoryObjectByNameIgnoreCase(categoryName);
				if (category == null) {
					category = projects.createProjectCategory(categoryName, null);
				}
				projects.setProjectCategory(project, category);
			}
		}

		private void addVersion(HttpServletRequest request, List<String> errors) {
			Project project = project(request, errors);
			Date releaseDate = null;
			String date = param(request, "releaseDate");
			if (date != null) {
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					format.setLenient(false);
					releaseDate = format.parse(date);
				} catch (ParseException e) {
					errors.add("The release date must be given as yyyy-MM-dd.");
				}
			}
			if (project != null && errors.isEmpty()) {
				Components.get(VersionManager.class).createVersion(param(request, "name"), releaseDate, param(request, "description"),
						project.getId(), null);
			}
		}

		private void addUser(HttpServletRequest request, List<String> errors) {
			String name = param(request, "username");
			if (name == null || !name.matches("[A-Za-z0-9_.@-]+")) {
				errors.add("A user name is letters, digits and _ . @ - only.");
			} else if (store.getUser(name) != null) {
				errors.add("A user that name exists already.");
			}
			if (!errors.isEmpty()) {
				return;
			}
			List<String> groups = new ArrayList<String>();
			groups.add("jira-users");
			String more = param(request, "groups");
			if (more != null) {
				for (String group : more.split(",")) {
					if (!group.trim().isEmpty() && !groups.contains(group.trim())) {
						groups.add(group.trim());
					}
				}
			}
			store.addUser(name, param(request, "fullname"), param(request, "email"), groups.toArray(new String[0]));
		}

		/** A field of one of the plugin's customfield-type modules (with the searcher that names it), for all issue types, on the default screen. */
		private void addCustomField(HttpServletRequest request, List<String> errors) {
			CustomFields fields = Components.get(CustomFields.class);
			String typeKey = param(request, "type");
			CustomFieldType type = typeKey == null ? null : fields.getCustomFieldType(typeKey);
			if (param(request, "name") == null || type == null) {
				errors.add("A custom field needs a name and a field type.");
				return;
			}
			String searcherKey = null;
			PluginDescriptor plugin = Components.get(PluginDescriptor.class);
			for (PluginDescriptor.Module searcher : plugin.modules("customfield-searcher")) {
				for (Element valid : PluginDescriptor.elements(searcher.element)) {
					if (valid.getTagName().equals("valid-customfield-type") && typeKey.equals(valid.getAttribute("package") + ":" + valid.getAttribute("key"))) {
						searcherKey = plugin.key + ":" + searcher.key;
					}
				}
			}
			CustomField field = fields.createCustomField(param(request, "name"), null, type,
					searcherKey == null ? null : fields.getCustomFieldSearcher(searcherKey), Collections.<JiraContextNode>singletonList(GlobalIssueContext.getInstance()), null);
			Components.get(FieldScreenManager.class).getFieldScreen(Screens.DEFAULT_SCREEN_ID).getTabs().get(0).addFieldScreenLayoutItem(field.getId());
		}

		private void saveFilter(HttpServletRequest request, User user, List<String> errors) {
			IssueStore issues = Components.get(IssueStore.class);
			String favourite = param(request, "favouriteId");
			if (favourite != null) {
				Long id = Long.valueOf(favourite);
				issues.setFavourite(id, user.getName(), !issues.isFavourite(id, user.getName()));
				return;
			}
			String name = param(request, "name");
			if (name == null) {
				errors.add("A filter needs a name.");
				return;
			}
			Query query;
			try {
				query = JqlParser.parse(param(request, "jql") == null ? "" : param(request, "jql"));
			} catch (IllegalArgumentException e) {
				errors.add("The query cannot be read: " + e.getMessage());
				return;
			}
			issues.addFilter(new SearchRequest(query, user.getName(), name, param(request, "description")), request.getParameter("shared") != null,
					request.getParameter("favourite") != null);
		}

		private static void addAll(List<String> errors, ErrorCollection collection) {
			errors.addAll(collection.getErrorMessages());
			errors.addAll(collection.getErrors().values());
		}

		private void show(HttpServletRequest request, HttpServletResponse response, List<String> errors, int status) throws IOException {
			String path = request.getServletPath();
			User user = Store.currentUser();
			String base = request.getContextPath();
			response.setContentType("text/html;charset=utf-8");
			if (!allowed(path, user)) {
				response.setStatus(user == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
				PrintWriter out = response.getWriter();
				out.println("<html><head><title>Not allowed</title></head><body><h1>Not allowed</h1>");
				out.println(user == null ? "<p>Please <a href='" + h(base + "/login.jsp?os_destination=" + base + path) + "'>log in</a>.</p>"
						: "<p>Only administrators may use this page.</p>");
				out.println("</body></html>");
				return;
			}
			if (status != 0) {
				response.setStatus(status);
			}
			PrintWriter out = response.getWriter();
			out.println("<html><head><title>" + h(title(path)) + "</title></head><body>");
			out.println("<p><a href='" + base + PROJECTS + "'>Projects</a> | <a href='" + base + ADD_PROJECT + "'>Add project</a> | <a href='"
					+ base + ADD_CATEGORY + "'>Add category</a> | <a href='" + base + ADD_VERSION + "'>Add version</a> | <a href='" + base
					+ ADD_COMPONENT + "'>Add component</a> | <a href='" + base + ADD_USER + "'>Add user</a> | <a href='" + base + CUSTOM_FIELDS + "'>Custom fields</a> | <a href='" + base + FILTERS
					+ "'>Filters</a> | logged in as " + h(user.getName()) + "</p>");
			out.println("<h1>" + h(title(path)) + "</h1>");
			if (!errors.isEmpty()) {
				out.println("<ul class='errors'>");
				for (String error : errors) {
					out.println("<li>" + h(error) + "</li>");
				}
				out.println("</ul>");
			}
			String action = " method='post' action='" + base + path + "'";
			switch (path) {
			case ADD_PROJECT:
				out.println("<form" + action + ">" + field(request, "key", "Key") + field(request, "name", "Name") + field(request, "lead",
						"Lead (user name; empty: you)") + field(request, "category", "Category (name; made when new)") + field(request,
								"description", "Description") + "<input type='submit' value='Add'></form>");
				break;
			case ADD_CATEGORY:
				out.println("<form" + action + ">" + field(request, "name", "Name") + field(request, "description", "Description")
						+ "<input type='submit' value='Add'></form>");
				listCategories(out);
				break;
			case ADD_VERSION:
				out.println("<form" + action + ">" + field(request, "projectKey", "Project key") + field(request, "name", "Name") + field(request,
						"releaseDate", "Release date (yyyy-MM-dd)") + field(request, "description", "Description")
						+ "<input type='submit' value='Add'></form>");
				break;
			case ADD_COMPONENT:
				out.println("<form" + action + ">" + field(request, "projectKey", "Project key") + field(request, "name", "Name")
						+ field(request, "description", "Description") + "<input type='submit' value='Add'></form>");
				break;
			case ADD_USER:
				out.println("<form" + action + ">" + field(request, "username", "User name") + field(request, "fullname", "Full name")
						+ field(request, "email", "Email") + field(request, "groups", "More groups (comma-separated; every user is in jira-users)")
						+ "<input type='submit' value='Add'></form>");
				listUsers(out);
				break;
			case CUSTOM_FIELDS:
				out.println("<form" + action + ">" + field(request, "name", "Name") + "<p><label>Type <select name='type'>");
				PluginDescriptor plugin = Components.get(PluginDescriptor.class);
				for (PluginDescriptor.Module type : plugin.modules("customfield-type")) {
					out.println("<option value='" + h(plugin.key + ":" + type.key) + "'>" + h(type.element.getAttribute("name")) + "</option>");
				}
				out.println("</select></label></p><input type='submit' value='Add'></form>");
				listCustomFields(out);
				break;
			case FILTERS:
				out.println("<form" + action + ">" + field(request, "name", "Name") + field(request, "description", "Description") + field(request,
						"jql", "Query (JQL, e.g. project = ABC AND issuetype = Bug ORDER BY key)")
						+ "<p><label><input type='checkbox' name='shared'> Shared with every user</label> <label><input type='checkbox' name='favourite' checked> Favourite</label></p>"
						+ "<input type='submit' value='Save'></form>");
				listFilters(out, base, user);
				break;
			default:
				listProjects(out);
				listCategories(out);
				listUsers(out);
			}
			out.println("</body></html>");
		}

		private static String title(String path) {
			switch (path) {
			case ADD_PROJECT:
				return "Add project";
			case ADD_CATEGORY:
				return "Add project category";
			case ADD_VERSION:
				return "Add version";
			case ADD_COMPONENT:
				return "Add component";
			case ADD_USER:
				return "Add user";
			case CUSTOM_FIELDS:
				return "Custom fields";
			case FILTERS:
				return "Filters";
			default:
				return "Projects";
			}
		}

		private static String field(HttpServletRequest request, String name, String label) {
			return "<p><label>" + h(label) + " <input name='" + name + "' value='" + h(request.getParameter(name)) + "'></label></p>";
		}

		private void listProjects(PrintWriter out) {
			out.println("<table border='1' id='projects'><tr><th>Key</th><th>Name</th><th>Lead</th><th>Category</th><th>Versions</th><th>Components</th></tr>");
			for (Project project : store.getProjects()) {
				StringBuilder versions = new StringBuilder();
				for (Version version : project.getVersions()) {
					versions.append(versions.length() == 0 ? "" : ", ").append(h(version.getName())).append(" (").append(version.getId()).append(')');
				}
				StringBuilder components = new StringBuilder();
				for (ProjectComponent component : project.getProjectComponents()) {
					components.append(components.length() == 0 ? "" : ", ").append(h(component.getName())).append(" (").append(component.getId())
							.append(')');
				}
				ProjectCategory category = project.getProjectCategoryObject();
				out.println("<tr><td>" + h(project.getKey()) + "</td><td>" + h(project.getName()) + "</td><td>" + h(project.getLeadUserName())
						+ "</td><td>" + h(category == null ? "" : category.getName()) + "</td><td>" + versions + "</td><td>" + components + "</td></tr>");
			}
			out.println("</table>");
		}

		private static void listCategories(PrintWriter out) {
			out.println("<h2>Categories</h2><ul id='categories'>");
			for (ProjectCategory category : Components.get(ProjectManager.class).getAllProjectCategories()) {
				out.println("<li>" + h(category.getName()) + " (" + category.getId() + ")</li>");
			}
			out.println("</ul>");
		}

		private void listUsers(PrintWriter out) {
			out.println("<h2>Users</h2><ul id='users'>");
			for (Store.StandInUser u : store.getUsers()) {
				out.println("<li>" + h(u.getName()) + " - " + h(u.getDisplayName()) + " - " + h(u.getGroups()) + "</li>");
			}
			out.println("</ul>");
		}

		private static void listCustomFields(PrintWriter out) {
			out.println("<table border='1' id='customfields'><tr><th>Id</th><th>Name</th><th>Type</th></tr>");
			CustomFields fields = Components.get(CustomFields.class);
			for (CustomField field : fields.getCustomFieldObjects()) {
				out.println("<tr><td>" + h(field.getId()) + "</td><td>" + h(field.getName()) + "</td><td>" + h(fields.getKey(field.getCustomFieldType())) + "</td></tr>");
			}
			out.println("</table>");
		}

		private static void listFilters(PrintWriter out, String base, User user) {
			IssueStore issues = Components.get(IssueStore.class);
			out.println("<h2>Your filters and shared filters</h2><table border='1' id='filters'><tr><th>Id</th><th>Name</th><th>Owner</th><th>Query</th><th>Favourite</th></tr>");
			for (SearchRequest filter : issues.getFilters(user.getName())) {
				boolean favourite = issues.isFavourite(filter.getId(), user.getName());
				out.println("<tr><td>" + filter.getId() + "</td><td>" + h(filter.getName()) + "</td><td>" + h(filter.getOwnerUserName())
						+ "</td><td>" + h(filter.getQuery().getQueryString()) + "</td><td><form method='post' action='" + base + FILTERS
						+ "'><input type='hidden' name='favouriteId' value='" + filter.getId() + "'><input type='submit' value='"
						+ (favourite ? "Unmark favourite" : "Mark favourite") + "'></form></td></tr>");
			}
			out.println("</table>");
		}
	}
}
