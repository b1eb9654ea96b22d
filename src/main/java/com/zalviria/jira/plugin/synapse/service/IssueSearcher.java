/*
 * Runs paged issue searches as the logged-in user over given project ids and issue type ids: by
 * summary text, by description text, or with no text filter. Each call starts a fresh
 * JqlQueryBuilder in the shared builder field and sorts by issue key ascending. It returns the
 * search result list, or a new empty list when that list is null.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class IssueSearcher {

    /**
     * Rebuilt at the start of every search, so no condition carries over between calls.
     */
    private JqlQueryBuilder builder;

    private SearchService searchService;

    public IssueSearcher() {
        this.searchService = JiraComponentCache.getSearchService2();
    }

    /**
     * projectIds must hold Long values and issueTypes String values, matching the array casts.
     */
    public final List searchBySummary(List projectIds, List issueTypes, String text, PagerFilter filter, Map params) {
    	User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
    	List issues = null;
    	this.builder = JqlQueryBuilder.newBuilder();
		this.builder.orderBy().issueKey(SortOrder.ASC);
		
		this.builder.where().issueType((String[]) issueTypes.toArray(new String[0]));

		this.builder.where().and().project((Long[]) projectIds.toArray(new Long[0]));
		
		// The summary match is wrapped in sub and endsub so the or below stays inside the group,
		// and the type and project conditions still apply to every match.
		this.builder.where().and().sub().summary().like(text);
		// Only purely alphanumeric text also gets a trailing wildcard: "login" matches "login" or
		// "login*", while "log in" is searched as given.
		if(StringUtils.isAlphanumeric(text)) {
			this.builder.where().or().summary().like(text + "*");
		}
		this.builder.where().endsub();
		
        if ((issues = this.searchService.search(user, this.builder.buildQuery(), filter).getIssues()) != null){
            return issues;  
        }
        return new ArrayList();
    }

    public final List searchByDescription(List projectIds, List issueTypes, String text,
            PagerFilter filter, Map params) {
    	User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
    	List issues = null;
    	this.builder = JqlQueryBuilder.newBuilder();
		this.builder.orderBy().issueKey(SortOrder.ASC);
		
		this.builder.where().issueType((String[]) issueTypes.toArray(new String[0]));
		this.builder.where().and().project((Long[]) projectIds.toArray(new Long[0]));
		// Here spaces are allowed too, so "log in" becomes "log in*"; text with other symbols is
		// used as given.
		this.builder.where().and().description().like(StringUtils.isAlphanumericSpace(text) ? (text + "*") : text);

        if ((issues = this.searchService.search(user, this.builder.buildQuery(), filter).getIssues()) != null){
            return issues;  
        }
        return new ArrayList();
    }

    public final List searchAll(List projectIds, List issueTypes, PagerFilter filter, Map params) {
    	User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
    	List issues = null;
    	this.builder = JqlQueryBuilder.newBuilder();
		this.builder.orderBy().issueKey(SortOrder.ASC);
		
		this.builder.where().issueType((String[]) issueTypes.toArray(new String[0]));
		this.builder.where().and().project((Long[]) projectIds.toArray(new Long[0]));
		
        if ((issues = this.searchService.search(user, this.builder.buildQuery(), filter).getIssues()) != null){
            return issues;  
        }
        
        return new ArrayList();
    }

}
