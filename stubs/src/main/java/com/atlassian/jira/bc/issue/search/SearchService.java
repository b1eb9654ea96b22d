/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/** Runs queries for a user: issues the user may browse, ordered, then one page of them. */
public interface SearchService {
	SearchResults search(User searcher, Query query, PagerFilter pager) throws SearchException;

	long searchCount(User searcher, Query query) throws SearchException;
}
