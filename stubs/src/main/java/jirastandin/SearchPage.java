/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.SearchContextImpl;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.transport.ActionParamsImpl;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.issue.transport.FieldValuesHolderImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ActionSupport;

/**
 * The issue search page (/secure/IssueNavigator.jspa). Parameters: pid (project ids; none means
 * all projects), jql (a query: the searchers' values are taken out of it and it is what is
 * searched), and the searchers' own parameters (a custom field's searcher: its field id). For each
 * custom field with a searcher, its input transformer takes the values out of the parameters (or
 * the query), checks them and makes the field's clause; its renderer shows its part of the form.
 * The clauses, ANDed with the projects, are searched as the logged-in user and the issues found
 * are listed; when a value is wrong, the errors are listed instead.
 */
public class SearchPage extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static final String PATH = "/secure/IssueNavigator.jspa";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		User user = Store.currentUser();
		I18nHelper i18n = Components.get(I18nHelper.class);
		ErrorCollection errors = new SimpleErrorCollection();
		List<Long> projectIds = new ArrayList<Long>();
		for (String pid : request.getParameterValues("pid") == null ? new String[0] : request.getParameterValues("pid")) {
			try {
				if (!pid.trim().isEmpty()) {
					projectIds.add(Long.valueOf(pid.trim()));
				}
			} catch (NumberFormatException e) {
				errors.addError("pid", "Not a project id: " + pid);
			}
		}
		String jql = request.getParameter("jql");
		Query given = null;
		if (jql != null && !jql.trim().isEmpty()) {
			try {
				given = JqlParser.parse(jql);
			} catch (IllegalArgumentException e) {
				errors.addError("jql", e.getMessage());
			}
		}
		SearchContext context = new SearchContextImpl(projectIds, null);
		FieldValuesHolder values = new FieldValuesHolderImpl();
		@SuppressWarnings("unchecked")
		Map<String, String[]> parameters = request.getParameterMap();
		List<Clause> clauses = new ArrayList<Clause>();
		if (!projectIds.isEmpty()) {
			clauses.add(new TerminalClause("project", Operator.IN, projectIds));
		}
		if (given != null && given.getWhereClause() != null) {
			clauses.add(given.getWhereClause());
		}
		List<CustomField> fields = searchableFields();
		for (CustomField field : fields) {
			SearchInputTransformer transformer = field.getCustomFieldSearcher().getSearchInputTransformer();
			if (given != null) {
				transformer.populateFromQuery(user, values, given, context);
			} else {
				transformer.populateFromParams(user, values, new ActionParamsImpl(parameters));
			}
			transformer.validateParams(user, context, values, i18n, errors);
			Clause clause = given != null ? null : transformer.getSearchClause(user, values);
			if (clause != null) {
				clauses.add(clause);
			}
		}

		PrintWriter out = PlatformPages.page(response, "Issue search");
		out.println("<form method=\"get\" action=\"" + request.getContextPath() + PATH + "\"><table class=\"searchers\">");
		out.println("<tr><th>Projects</th><td><select name=\"pid\" multiple=\"multiple\">");
		for (Project project : Components.get(ProjectManager.class).getProjectObjects()) {
			out.println("<option value=\"" + project.getId() + "\"" + (projectIds.contains(project.getId()) ? " selected=\"selected\"" : "") + ">"
					+ PlatformPages.esc(project.getKey() + " " + project.getName()) + "</option>");
		}
		out.println("</select></td></tr>");
		for (CustomField field : fields) {
			// The renderer gets a bare ActionSupport and empty maps here, not the navigator's own
			// action and display parameters that Jira passes to it.
			String html = field.getCustomFieldSearcher().getSearchRenderer().getEditHtml(context, values, new HashMap<String, Object>(),
					new ActionSupport(), new HashMap<String, Object>());
			out.println("<tr id=\"searcher-row-" + field.getId() + "\"><th>" + PlatformPages.esc(field.getName()) + "</th><td>" + html + "</td></tr>");
		}
		out.println("</table><input type=\"submit\" value=\"Search\"/></form>");
		if (errors.hasAnyErrors()) {
			out.println("<ul class=\"errors\">");
			for (String message : errors.getErrorMessages()) {
				out.println("<li>" + PlatformPages.esc(message) + "</li>");
			}
			for (String message : errors.getErrors().values()) {
				out.println("<li>" + PlatformPages.esc(message) + "</li>");
			}
			out.println("</ul></body></html>");
			return;
		}
		Query query = clauses.isEmpty() ? new QueryImpl(null, given == null ? null : given.getOrderByClause())
				: new QueryImpl(clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses), given == null ? null : given.getOrderByClause());
		// All matching issues are fetched and listed on one page here, whereas Jira's issue
		// navigator shows the results a page at a time.
		List<Issue> found = Components.get(SearchService.class).search(user, query, PagerFilter.getUnlimitedFilter()).getIssues();
		out.println("<p id=\"query\">" + PlatformPages.esc(query.getQueryString()) + "</p>");
		out.println("<p id=\"count\">" + found.size() + " issue(s)</p><table class=\"issues\" border=\"1\"><tr><th>Key</th><th>Type</th><th>Summary</th><th>Status</th></tr>");
		for (Issue issue : found) {
			out.println("<tr><td class=\"issuekey\"><a href=\"" + request.getContextPath() + "/browse/" + PlatformPages.esc(issue.getKey()) + "\">"
					+ PlatformPages.esc(issue.getKey()) + "</a></td><td>" + PlatformPages.esc(issue.getIssueTypeObject() == null ? "" : issue.getIssueTypeObject().getName())
					+ "</td><td>" + PlatformPages.esc(issue.getSummary()) + "</td><td>"
					+ PlatformPages.esc(issue.getStatusObject() == null ? "" : issue.getStatusObject().getName()) + "</td></tr>");
		}
		out.println("</table></body></html>");
	}

	/** The custom fields that have a searcher. */
	private static List<CustomField> searchableFields() {
		List<CustomField> fields = new ArrayList<CustomField>();
		for (CustomField field : Components.get(CustomFieldManager.class).getCustomFieldObjects()) {
			CustomFieldSearcher searcher = field.getCustomFieldSearcher();
			if (searcher != null) {
				fields.add(field);
			}
		}
		return fields;
	}
}
