/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/** Runs queries for a user. Both argument orders are taken, since the plugin uses both. */
public interface SearchProvider {
	SearchResults search(Query query, User searcher, PagerFilter pager) throws SearchException;

	SearchResults search(User searcher, Query query, PagerFilter pager) throws SearchException;

	long searchCount(Query query, User searcher) throws SearchException;

	long searchCount(User searcher, Query query) throws SearchException;
}
