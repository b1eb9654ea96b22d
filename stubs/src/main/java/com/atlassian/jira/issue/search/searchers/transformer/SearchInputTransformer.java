/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.ActionParams;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

/** Turns a searcher's form parameters into values, checks them, and turns values to and from its clause. */
public interface SearchInputTransformer {
	/** Puts the searcher's values out of the request parameters into the holder. */
	void populateFromParams(User user, FieldValuesHolder fieldValuesHolder, ActionParams actionParams);

	/** Adds an error for each value in the holder that the searcher cannot search by. */
	void validateParams(User user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, I18nHelper i18nHelper, ErrorCollection errors);

	/** Puts the searcher's values out of the query's clauses into the holder. */
	void populateFromQuery(User user, FieldValuesHolder fieldValuesHolder, Query query, SearchContext searchContext);

	/** The clause that the values in the holder make; null when they make none. */
	Clause getSearchClause(User user, FieldValuesHolder fieldValuesHolder);
}
