/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.filter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

import java.util.Collection;

/** Saved filters. */
public interface SearchRequestService {
	/** The filters the user marked as favourite. */
	Collection<SearchRequest> getFavouriteFilters(User user);

	/** The filter with this id if the context's user may see it (owner, or shared); else null with an error. */
	SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);
}
