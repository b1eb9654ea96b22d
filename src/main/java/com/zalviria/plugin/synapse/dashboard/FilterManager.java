/*
 * Reads saved search filters through the search request service, which is fetched from
 * ComponentManager on every call. One method returns a user's favourite filters, and the other
 * returns the query of one filter chosen by its id.
 */
package com.zalviria.plugin.synapse.dashboard;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.query.Query;

import java.util.Collection;

public class FilterManager {
	public Collection getFavoritFilter(User user) {
		SearchRequestService searchRequestService = ComponentManager.getInstance().getSearchRequestService();
		return searchRequestService.getFavouriteFilters(user);
	}
	
	public Query getQueryFromFilterById(long filterID, User user){
		SearchRequestService searchRequestService = ComponentManager.getInstance().getSearchRequestService();
		// The lookup runs in a service context built for the given user. A missing filter yields
		// null rather than a query.
		SearchRequest sr = searchRequestService.getFilter(new JiraServiceContextImpl(user), filterID);
		if(sr == null)
			return null;
		return sr.getQuery();
	}	
}
