/*
 * Serves the logged-in user's favourite filters to a dashboard as JSON. GET and POST both run
 * doService, which first checks the dashboard condition for the user. On refusal the reply holds a
 * single "error" member. Otherwise getFavoritFilter turns the filter manager's collection into a
 * "filters" array of id, HTML-encoded name, optional description and query string. A JSONException
 * is only logged, so the client receives nothing for that request.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.FilterManager;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class FilterServlet extends HttpServlet{
	
	private static final long serialVersionUID = 1L;

	private static final Log log = JiraComponentCache.getLogger(FilterServlet.class);
	/**
	 * Both helpers are created once with the servlet instance and reused by every request it
	 * serves.
	 */
	private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();
	private FilterManager filterManager = new FilterManager();
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doService(request, response);
		} catch (JSONException e) {
			log.error(e);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doService(request, response);
		} catch (JSONException e) {
			log.error(e);
		}
	}
	
	public void doService(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
		JSONObject jsonObject = null;
		// The user is held per request and passed to getFavoritFilter for the filter manager.
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		if (!allowedCondition.shouldDisplay(user, null)) {
			log.error("No permission!");
			jsonObject = getError("No permission!");
		}
		// jsonObject is still null only when the permission check passed, so a refused user never
		// reaches the filter lookup.
		if(jsonObject == null){
			jsonObject = new JSONObject();
			JSONArray filters = getFavoritFilter(user);
			// A user with no favourite filters, or a null collection, gets an empty object "{}"
			// with no "filters" member rather than an empty array.
			if(filters != null && filters.length() > 0){
				jsonObject.put("filters", filters);
			}
		}
		response.setContentType("plain/text; charset=\"utf-8\"");
		PrintWriter pw = response.getWriter();
		pw.write(jsonObject.toString());
		pw.flush();
	}
	
	private JSONObject getError(String message) throws JSONException {
		JSONObject error = new JSONObject();
		error.put("error", message);
		return error;
	}

	private JSONArray getFavoritFilter(User user) throws JSONException {
		// A null collection from the manager is treated like an empty one and yields an empty
		// array.
		Collection<SearchRequest> filters = filterManager.getFavoritFilter(user);
		JSONArray filterJSONArray = new JSONArray();
		JSONObject filter = null;
		if(filters != null){
			for (SearchRequest searchRequest : filters) {
				filter = new JSONObject();
				filter.put("id", searchRequest.getId());
				filter.put("name", SynapseUtil.htmlEncode(searchRequest.getName()));
				// Null or blank descriptions are left out entirely, so the client must treat
				// "description" as optional.
				if(StringUtils.isNotBlank(searchRequest.getDescription())){
					filter.put("description", SynapseUtil.htmlEncode(searchRequest.getDescription()));
				}
				// The query string is HTML-encoded like the name, so the client receives it in
				// escaped form.
				filter.put("query", SynapseUtil.htmlEncode(searchRequest.getQuery().getQueryString()));
				filterJSONArray.put(filter);
			}
		}
		return filterJSONArray;
	}
	

}
