/*
 * Finds Jira issues of the requirement issue types by building JQL with JqlQueryBuilder, counting
 * matches through SearchService, and then fetching one page of issues. Most search methods return
 * a map holding "pages" (the page count) and "issues" (the fetched issues). The parent requirement
 * custom field links the issues into a tree: an empty value marks a root requirement, and a value
 * equal to an issue key marks a child of that issue. Every call replaces the shared queryBuilder,
 * query and lastSearchCount fields, so those fields only describe the most recent search. Helper
 * methods reorder issue lists so each issue follows its parent, build breadcrumb maps and collect
 * option values.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.FilterManager;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for working with searching requirements.
 *
 */
public class RequirementSearchService {
	
	/** The logger. */
	private static Logger.Log logger = JiraComponentCache.getLogger(RequirementSearchService.class);
	
	/** The search service. */
	private SearchService searchService = JiraComponentCache.getSearchService2();
	
	/** The query builder. */
	private JqlQueryBuilder queryBuilder;
	
	/** The search query. */
	private Query query;
	
	/** The total count for last search request. */
	private long lastSearchCount;
	
	/** The synapse util. */
	private SynapseUtil synapseUtil = new SynapseUtil();
	
	/** Number of issues fetched per page. */
	private final static int DEFAULT_COUNT = 1;
	
	/**
	 * Gets a root requirements for the requirements tree on dashboard.
	 *
	 * @param project the project
	 * @param startIndex the start index
	 * @param maxCount the max count
	 * @return the requirements root
	 */
	public final Map getRequirementsRoot2 (Project project, int startIndex, int maxCount) {
		// Runs as the logged-in user. It builds the root query (the project, the requirement issue
		// types from getRequirementIssueTypeIds with false, and an empty parent requirement
		// field), counts the matches, and then fetches the page that starts at startIndex. The
		// project is dereferenced for its key, so the null branch in the debug log only affects
		// the log text.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		logger.debug("<< getRequirementsRoot()");

		logger.debug("Input parameters:");
		logger.debug("Project: " + (project == null ? 
				"is null" : "is not null [key:" + project.getKey() + "]"));
		logger.debug("Start index: " + startIndex);
		logger.debug("Max count: " + maxCount);

		Map mapResult = new HashMap();
		List requirements = null;
		// A fresh builder replaces the one left by any earlier call. Every where() call below adds
		// to the same clause, so the order of these statements sets the order of the JQL terms.
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(project.getKey());
		queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(project, false).toArray(new String[0]));
		// Restricting to an empty parent requirement field keeps only root requirements, which are
		// the issues that have no parent in the tree.
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		// The total count comes from its own search and is kept in lastSearchCount. The paged
		// search below only returns up to maxCount issues, so it cannot give the total.
		lastSearchCount = searchService.searchCount(jiraUser, query);
		// Page count is the count divided by the page size, rounded up. For example, 23 matches
		// with maxCount 10 gives 23/10 = 2, and the remainder 3 adds a page, so there are 3 pages.
		// maxCount must be positive, because zero makes the long division throw
		// ArithmeticException.
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		// "pages" is stored only when there is more than one page. For zero or one page the key is
		// absent instead of holding 0 or 1.
		if (pages > 1) {
			mapResult.put("pages", pages);
		}
		// PagerFilter takes startIndex as the offset of the first issue and maxCount as the page
		// size. With startIndex 20 and maxCount 10, the 21st to 30th matches are returned in issue
		// key order.
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		// The "issues" key is added only when the search returned a list, so callers must handle a
		// map without it.
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			mapResult.put("issues", requirements);
		} else {
			logger.debug("Not found issue");
		}
		logger.debug(">> getRequirementsRoot()");
		return mapResult;
	}

	
	/**
	 * Gets root requirements by filter.
	 *
	 * @param filterId the filter id
	 * @param startIndex the start index
	 * @param maxCount the max count
	 * @param jiraUser the user
	 * @return the root requirements
	 */
	public final Map getFilterRootRequirements(long filterId, int startIndex, int maxCount, User jiraUser) {
		// Applies the requirement root conditions to a saved filter instead of to one project, and
		// searches as the jiraUser that was passed in, not as the logged-in user.
		Map mapResult = new HashMap();
		List requirements = null;
		FilterManager filterManager = new FilterManager();
		Query queryData = filterManager.getQueryFromFilterById(filterId, jiraUser);
		// When FilterManager returns no query for the id and user, the method returns at once with
		// "pages" set to 0 and no "issues". No search is run.
		if(queryData != null) {
			// The builder starts from the filter's own query, and the requirement type and root
			// conditions are ANDed onto it. No ordering is added here.
			queryBuilder = JqlQueryBuilder.newBuilder(queryData);
			// Passing null instead of a project to getRequirementIssueTypeIds means the type list
			// is not taken from any single project.
			queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(null, false).toArray(new String[0]));
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		} else {
			mapResult.put("pages", 0);
			return mapResult;
		}
		// This local variable hides the query field, so the field keeps the previous call's query.
		// lastSearchCount is still updated below.
		Query query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		logger.debug("pages: " + pages);
		
		// Unlike getRequirementsRoot2, this method always stores "pages", including 0 when nothing
		// matches.
		mapResult.put("pages", pages);
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			mapResult.put("issues", requirements);
		} else {
			logger.debug("Not found issue");
		}
		return mapResult;
	}
	
	/**
	 * Gets a requirements for searching on dashboard.
	 *
	 * @param listProjectIds the list project ids
	 * @param listVersions the list versions
	 * @param listComponentIds the list component ids
	 * @param assignee the assignee
	 * @param reporter the reporter
	 * @param searchText the searching text
	 * @param startIndex the start index
	 * @param maxCount the max count
	 * @param listIssueKeys the list issue keys in which searching
	 * @return the requirements root
	 */
	public final Map searchRequirementsByCriteria(List listProjectIds, 
			List listVersions, List listComponentIds, String assignee, 
				String reporter, String searchText, int startIndex, int maxCount,
					List listIssueKeys) {
		// Searches root requirements across several projects. The optional criteria are ANDed
		// together and each is skipped when it is null, empty or blank. Matches are ordered by
		// issue key and paged the same way as the other searches.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map mapResult = new HashMap();
		List requirements = null;
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		// The version and component lists are turned into Long arrays, so their elements must be
		// Long ids. A null or empty list adds no restriction.
		if (listVersions != null && !listVersions.isEmpty()) {
			queryBuilder.where().and().fixVersion((Long[])listVersions.toArray(new Long[0]));
		}
		if (listComponentIds != null && !listComponentIds.isEmpty()) {
			queryBuilder.where().and().component((Long[])listComponentIds.toArray(new Long[0]));
		}
		// A blank assignee or reporter (null, empty or whitespace) adds no condition, and any
		// other value must match exactly.
		if (StringUtils.isNotBlank(assignee)) {
			queryBuilder.where().and().assignee().eq().string(assignee);
		}
		if (StringUtils.isNotBlank(reporter)) {
			queryBuilder.where().and().reporter().eq().string(reporter);
		}
		// A non-empty key list limits the results to those issues, so only keys that also meet
		// every other condition come back.
		if (listIssueKeys != null && !listIssueKeys.isEmpty()) {
			queryBuilder.where().and().issue().in((String[])listIssueKeys.toArray(new String[0]));
		}
		
		// Opens a group that holds one subgroup per project. For ids 10 and 20 the group becomes
		// ((project = 10 AND issuetype in types of 10) OR (project = 20 AND issuetype in types of
		// 20)), so each project is searched with its own requirement types.
		queryBuilder.where().and().sub();
		// The list's size is read without a null check, so listProjectIds must not be null. Each
		// element must be a Long, and it is resolved to a Project to look up that project's types.
		for (int i = 0; i < listProjectIds.size(); i++) {
			queryBuilder.where().sub()
				.project().eq((Long)listProjectIds.get(i))
				.and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(
					JiraComponentCache.getProjectManager2().getProjectObj((Long)listProjectIds.get(i)), 
						false).toArray(new String[0])).endsub();
			// OR is placed between subgroups but not after the last one, so the group is never
			// left with a trailing operator.
			if (i != (listProjectIds.size() - 1)) {
				queryBuilder.where().or();
			}
		}
		queryBuilder.where().endsub();
		
		// The whole project group is ANDed with an empty parent requirement field, so only root
		// requirements are returned.
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		if(StringUtils.isNotBlank(searchText)) {
			// check on alphanumeric for wildcards
			if (StringUtils.isAlphanumericSpace(searchText)) {
				searchText += "*";
			} 
			// The text may match either the summary or the description. The subgroup keeps that OR
			// from mixing with the ANDed conditions around it.
			queryBuilder.where().and().sub()
				.summary().like(searchText).or()
				.description().like(searchText).endsub();
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		// Same rounded-up page count as the other searches. "pages" is always stored here.
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		logger.debug("pages: " + pages);
		
		mapResult.put("pages", pages);
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			mapResult.put("issues", requirements);
		} else {
			logger.debug("Not found issue");
		}
		return mapResult;
	}

	
	/**
	 * Gets a root requirements with excluding from search equals with parent issue key.
	 *
	 * @param project the project
	 * @param startIndex the start index
	 * @param issueKey the issue key
	 * @param maxCount the max count
	 * @return the requirements root by cf parent req
	 */
	public final Map getRootRequirementsExcluding(Project project, int startIndex, String issueKey, int maxCount) {
		// Matches getRequirementsRoot2 but can exclude one issue by key. With a blank issueKey the
		// query and the result are the same as getRequirementsRoot2 with the same arguments.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		logger.debug("<< getRequirementsRootByCFParentReq()");
		
		logger.debug("Input parameters:");
		logger.debug("Project: " + (project == null ? 
				"is null" : "is not null [key:" + project.getKey() + "]"));
		logger.debug("Parent issue key: " + (issueKey == null ? 
				"is null" : "is not null [issueKey:" + issueKey + "]"));
		logger.debug("Start index: " + startIndex);
		logger.debug("Max count: " + maxCount);
		Map resultMap= new HashMap();
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(project.getKey());
		queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(project, false).toArray(new String[0]));
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		// Only a non-blank key adds the issue != key condition, which removes that one issue from
		// the roots and from the count.
		if(StringUtils.isNotBlank(issueKey)) {
			queryBuilder.where().and().issue().notEq(issueKey);
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		// As in getRequirementsRoot2, "pages" is stored only when the count needs more than one
		// page.
		if (pages > 1) {
			resultMap.put("pages", pages);
		}
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		List requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			resultMap.put("issues", requirements);
		} else {
			logger.debug("Not found issue");
		}
		logger.debug(">> getRequirementsRootByCFParentReq()");
		return resultMap;
	}

	
	/**
	 * Search child requirements for parent requirement, using searching params.
	 *
	 * @param parentRequirementIssue the parent requirement issue
	 * @param listVersions the list versions
	 * @param listComponentIds the list component ids
	 * @param assignee the assignee
	 * @param reporter the reporter
	 * @param searchText the search text
	 * @param startIndex the start index
	 * @param maxCount the max count
	 * @param listIssueKeys the list issue keys
	 * @return the map with result
	 */
	public final Map searchChildRequirements(Issue parentRequirementIssue, 
			List listVersions, List listComponentIds, String assignee, 
				String reporter, String searchText, int startIndex, int maxCount,
					List listIssueKeys) {
		// Finds the direct children of a parent requirement in the parent's project and applies
		// the same optional criteria as searchRequirementsByCriteria. The text wildcard is handled
		// differently here.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map mapResult = new HashMap();
		List requirements = null;
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);

		// The project comes from the parent issue, so only children in the same project can match.
		queryBuilder.where().project().eq(parentRequirementIssue.getProjectObject().getKey());
		if (listVersions != null && !listVersions.isEmpty()) {
			queryBuilder.where().and().fixVersion((Long[])listVersions.toArray(new Long[0]));
		}
		if (listComponentIds != null && !listComponentIds.isEmpty()) {
			queryBuilder.where().and().component((Long[])listComponentIds.toArray(new Long[0]));
		}
		if (StringUtils.isNotBlank(assignee)) {
			queryBuilder.where().and().assignee().eq().string(assignee);
		}
		if (StringUtils.isNotBlank(reporter)) {
			queryBuilder.where().and().reporter().eq().string(reporter);
		}
		if (listIssueKeys != null && !listIssueKeys.isEmpty()) {
			queryBuilder.where().and().issue().in((String[])listIssueKeys.toArray(new String[0]));
		}
		// Children are the issues of the requirement types (from getRequirementIssueTypeIds with
		// true) whose parent requirement field equals the parent's key. Grandchildren are not
		// included.
		queryBuilder.where().and()
		  .issueType((String[])SynapseUtil.getRequirementIssueTypeIds(
					parentRequirementIssue.getProjectObject(), true).toArray(new String[0]))
					.and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentRequirementIssue.getKey());
		if(StringUtils.isNotBlank(searchText)) {
			// Unlike the root searches, the text is first matched as given. A wildcard form is
			// then ORed in only when the text has letters and digits alone, with no spaces.
			boolean isAlphanumeric = false;
			// check on alphanumeric for wildcards
			if (StringUtils.isAlphanumeric(searchText)) {
				isAlphanumeric = true;
			}
			// For "login" the group becomes summary ~ login OR description ~ login OR summary ~
			// login* OR description ~ login*. For "login form" only the first two terms are used,
			// because a space fails isAlphanumeric.
			queryBuilder.where().and().sub()
				.summary().like(searchText).or().description().like(searchText);
			if (isAlphanumeric) {
				queryBuilder.where().or()
					.summary().like(searchText + "*").or().description().like(searchText + "*");
			}
			// Closes the group opened above in both branches. Without it, the optional OR terms
			// would not stay inside the parenthesis.
			queryBuilder.where().endsub();
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		logger.debug("pages: " + pages);
		// "pages" is always stored for child searches, even when it is 0.
		mapResult.put("pages", pages);
		
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			mapResult.put("issues", requirements);
		} else {
			logger.debug("Not found issue");
		}
		return mapResult;
	}
	
	/**
	 * Gets a child requirements by filter id.
	 *
	 * @param filterId the filter id
	 * @param parentRequirementIssue the parent requirement issue
	 * @param startIndex the start index
	 * @param maxCount the max count
	 * @param jiraUser the user
	 * @return the child requirements
	 */
	public final Map getChildRequirementsByFilter(long filterId, 
			Issue parentRequirementIssue, int startIndex, int maxCount,
				User jiraUser) {
		// Like getFilterRootRequirements, but it ANDs the filter's query with the child conditions
		// for the given parent. It returns "pages" 0 and no "issues" when the filter gives no
		// query.
		Map mapResult = new HashMap();
		List requirements = null;
		FilterManager filterManager = new FilterManager();
		Query queryData = filterManager.getQueryFromFilterById(filterId, jiraUser);
		if(queryData != null) {
			queryBuilder = JqlQueryBuilder.newBuilder(queryData);
			// The parent issue's project only supplies the requirement type ids. No project
			// condition is added beyond what the filter already has.
			queryBuilder.where().and().issueType(
				(String[])SynapseUtil.getRequirementIssueTypeIds(
					parentRequirementIssue.getProjectObject(), true).toArray(new String[0]))
					.and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentRequirementIssue.getKey());
		} else {
			mapResult.put("pages", 0);
			return mapResult;
		}
		// As in the other filter method, this local query hides the field, so only lastSearchCount
		// is shared with other calls.
		Query query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		logger.debug("pages: " + pages);
		mapResult.put("pages", pages);
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			mapResult.put("issues", requirements);
		} else {
			logger.debug("Not found issue");
		}
		return mapResult;
	}
	
	/**
	 * Search requirements in multiple projects.
	 *
	 * @param listProjectIds the list project ids
	 * @param listVersions the list versions
	 * @param listComponentIds the list component ids
	 * @param assignee the assignee
	 * @param reporter the reporter
	 * @param searchText the search text
	 * @param startIndex the start index
	 * @param maxCount the max count
	 * @param listIssueKeys the list issue keys
	 * @return the map with result
	 */
	public final Map searchRequirementsInProjects(List listProjectIds, 
			List listVersions, List listComponentIds, String assignee, 
				String reporter, String searchText, int startIndex, int maxCount,
					List listIssueKeys) {
		// Searches every requirement of the given projects, without the root-only condition, so
		// children and roots can both match. The version, component, assignee, reporter and key
		// filters follow the same rules as searchRequirementsByCriteria.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map mapResult = new HashMap();
		List requirements = null;
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		if (listVersions != null && !listVersions.isEmpty()) {
			queryBuilder.where().and().fixVersion((Long[])listVersions.toArray(new Long[0]));
		}
		if (listComponentIds != null && !listComponentIds.isEmpty()) {
			queryBuilder.where().and().component((Long[])listComponentIds.toArray(new Long[0]));
		}
		if (StringUtils.isNotBlank(assignee)) {
			queryBuilder.where().and().assignee().eq().string(assignee);
		}
		if (StringUtils.isNotBlank(reporter)) {
			queryBuilder.where().and().reporter().eq().string(reporter);
		}
		if (listIssueKeys != null && !listIssueKeys.isEmpty()) {
			queryBuilder.where().and().issue().in((String[])listIssueKeys.toArray(new String[0]));
		}
		// With a null or empty project list it falls back to issue types from
		// getRequirementIssueTypeIds(null, true), with no project condition. This is why the list
		// is null-checked here but not in searchRequirementsByCriteria.
		if ((listProjectIds != null) && (listProjectIds.size() > 0)) {
			queryBuilder.where().and().sub();
			for (int i = 0; i < listProjectIds.size(); i++) {
				// Each project's type ids come from getRequirementIssueTypeIds with true, where
				// searchRequirementsByCriteria passes false.
				queryBuilder.where().sub()
					.project().eq((Long)listProjectIds.get(i))
					.and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(
							JiraComponentCache.getProjectManager2().getProjectObj((Long)listProjectIds.get(i)), true).toArray(new String[0])).endsub();
				if (i != (listProjectIds.size() - 1)) {
					queryBuilder.where().or();
				}
			}
			queryBuilder.where().endsub();
		} else {
			queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(null, true).toArray(new String[0]));
		}
		
		if(StringUtils.isNotBlank(searchText)) {
			// check on alphanumeric for wildcards
			if (StringUtils.isAlphanumericSpace(searchText)) {
				searchText += "*";
			} 
			queryBuilder.where().and().sub()
				.summary().like(searchText).or().description().like(searchText).endsub();
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		logger.debug("pages: " + pages);
		mapResult.put("pages", pages);
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			mapResult.put("issues", requirements);
		} else {
			logger.debug("Issue not found");
		}
		return mapResult;
	}



	 /**
 	 * Get requirements by filter.
 	 *
 	 * @param filterId the filter id
 	 * @param startIndex the start index
 	 * @param maxCount the max count
 	 * @param jiraUser the user
 	 * @return the requirements
 	 */
 	public final Map getFilterRequirements(long filterId, int startIndex, int maxCount, User jiraUser) {
		// Applies only the requirement type condition to the saved filter's query, so both root
		// and child requirements come back. It returns "pages" 0 without searching when the filter
		// gives no query.
		Map mapResult = new HashMap();
		List requirements = null;
		FilterManager filterManager = new FilterManager();
		Query queryData = filterManager.getQueryFromFilterById(filterId, jiraUser);
		if(queryData != null) {
			queryBuilder = JqlQueryBuilder.newBuilder(queryData);
			// The type ids come from getRequirementIssueTypeIds(null, true), so no project is used
			// to choose them.
			queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(null, true).toArray(new String[0]));
		} else {
			mapResult.put("pages", 0);
			return mapResult;
		}
		Query query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		logger.debug("pages: " + pages);
		mapResult.put("pages", pages);
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			mapResult.put("issues", requirements);
		} else {
			logger.debug("Issue not found");
		}
		return mapResult;
	}
	/**
	 * Gets all child requirements for parent requirement.
	 *
	 * @param parentRequirementIssue the parent requirement issue
	 * @param startIndex the start index
	 * @param maxCount the max count
	 * @return the child requirements
	 */
	public final Map getChildRequirements(Issue parentRequirementIssue, int startIndex, int maxCount) {
		// Lists the direct children of a parent requirement, sorted by key and paged by startIndex
		// and maxCount, with no extra criteria.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map resultMap= new HashMap();
		List requirements= null;
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(parentRequirementIssue.getProjectObject().getKey());
		queryBuilder.where().and().issueType(
				(String[])SynapseUtil.getRequirementIssueTypeIds(
					parentRequirementIssue.getProjectObject(), true).toArray(new String[0]))
					.and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentRequirementIssue.getKey());
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		// "pages" is stored only when there is more than one page, as in the root methods.
		if (pages > 1) {
			resultMap.put("pages", pages);
		}
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			resultMap.put("issues", requirements);
		} else {
			logger.debug("Not found issue");
		}
		return resultMap;
	}
	
	/**
	 * Gets a child requirements excluding from search equals with parent issue key.
	 *
	 * @param parentRequirementIssue the parent requirement issue
	 * @param startIndex the start index
	 * @param issueKey the issue key
	 * @param maxCount the max count
	 * @return the child requirements excluding
	 */
	public final Map getChildRequirementsExcluding(Issue parentRequirementIssue, int startIndex, String issueKey, int maxCount) {
		// Matches getChildRequirements but can drop one issue by key. A blank issueKey gives the
		// same result as getChildRequirements.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map resultMap= new HashMap();
		List requirements= null;
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(parentRequirementIssue.getProjectObject().getKey());
		queryBuilder.where().and().issueType(
				(String[])SynapseUtil.getRequirementIssueTypeIds(
					parentRequirementIssue.getProjectObject(), true).toArray(new String[0]))
					.and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentRequirementIssue.getKey());
		// The excluded key is removed from both the count and the page, because both use the same
		// query.
		if(StringUtils.isNotBlank(issueKey)) {
			queryBuilder.where().and().issue().notEq(issueKey);
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		int pages = (int)(lastSearchCount / maxCount);
		if (lastSearchCount % maxCount > 0) {
			pages++;
		}
		if (pages > 1) {
			resultMap.put("pages", pages);
		}
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, maxCount));
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
			resultMap.put("issues", requirements);
		} else {
			logger.debug("Not found issue");
		}
		return resultMap;
	}
	
	
	/**
	 * Checks if has child requirements.
	 *
	 * @param parentRequirementIssue the parent requirement issue
	 * @param issueKey the issue key
	 * @return true, if has child requirements
	 */
	public final boolean hasChildRequirements(Issue parentRequirementIssue, String issueKey) {
		// Answers whether a parent requirement has at least one direct child in its own project.
		// It uses only a count, so no issues are loaded.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		logger.debug("<< isExistsChilds()");
		
		logger.debug("Input parameters:");
		logger.debug("Issue: " + (parentRequirementIssue == null ? 
				"is null" : "is not null [issueKey: " + parentRequirementIssue.getKey() + "]"));
		logger.debug("Issue key: " + (issueKey == null ? 
				"is null" : "is not null [issueKey: " + issueKey + "]"));
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(parentRequirementIssue.getProjectObject().getKey());
		queryBuilder.where().and().issueType(
				(String[])SynapseUtil.getRequirementIssueTypeIds(
					parentRequirementIssue.getProjectObject(), true).toArray(new String[0]))
					.and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentRequirementIssue.getKey());
		// A non-blank issueKey leaves that one issue out. A parent whose only child is that key
		// then reports false.
		if(StringUtils.isNotBlank(issueKey)) {
			queryBuilder.where().and().issue().notEq(issueKey);
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		logger.debug(">> isExistsChilds()");
		// The count is not stored in lastSearchCount, but queryBuilder and query are still
		// replaced. getRequirementsTree relies on this only after its own page is fetched.
		if(searchService.searchCount(jiraUser, query) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gets a requirement array for requirement keys.
	 *
	 * @param project the project
	 * @param requirementKeys the requirement keys
	 * @return the requirement by keys
	 */
	public final List getRequirementsByKeys2(Project project, String[] requirementKeys) {
		// Loads the requirement issues of one project whose keys are in requirementKeys, all at
		// once with no paging and no count. It returns the list directly, which can be null.
		User jiraUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		logger.debug("<< getRequirementsByKeys()");

		logger.debug("Input parameters:");
		logger.debug("Project: " + (project == null ? 
				"is null" : "is not null [projectKey: " + project.getKey() + "]"));
		logger.debug("Array Requiremnt Key: " + (requirementKeys == null ? 
				"is null" : "is not null, size " + requirementKeys.length));

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(project.getKey());
		queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));
		// Keys outside the project or not of a requirement type are left out silently, so the
		// result can be shorter than the key array.
		queryBuilder.where().and().issue().in(requirementKeys);
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		List requirements = null;
		// The unlimited filter returns every match in one page, so a large key array gives an
		// equally large list.
		SearchResults searchResults = searchService.search(jiraUser, query, PagerFilter.getUnlimitedFilter());
		requirements = searchResults.getIssues();
		if(requirements != null) {
			logger.debug("Found issue: " + requirements.size());
		} else {
			logger.debug("Not found issue");
		}
		logger.debug(">> getRequirementsByKeys()");
		return requirements;
	}

	
	/**
	 * Sort Requirements by parents.
	 *
	 * @param requirements the requirements
	 */
	public final void sortIssuesByParent(List requirements) {
		// Reorders the list in place so that an issue whose parent list contains the key of a
		// later item is moved to just after that item. The empty case is skipped, and a single
		// element ends the loop at once because its index equals size - 1.
		if (requirements != null && !requirements.isEmpty()) {
			int index = 0;
			// Trace for [B, A] where B's parent list holds "A". At index 0, B is compared with B
			// (no match) and then with A (match). B is removed and inserted after A, giving [A,
			// B], and index becomes A's position, 0. At index 0, A matches nothing, index becomes
			// 1, which equals size - 1, so the loop stops.
			while (index != (requirements.size() - 1)) {
				Issue parentIssue = (Issue)requirements.get(index);
				int parentPosition = index;
	                        for(int i = parentPosition; i< requirements.size(); i++) {
	                                Issue item = (Issue)requirements.get(i);
	                                // getParentList is called again for each item scanned, so the
	                                // parent lookup is repeated, not cached.
	                                if(synapseUtil.getParentList(parentIssue).contains(item.getKey())) {
	                                        // The issue is removed before indexOf(item) is read,
	                                        // so the insert position already accounts for the
	                                        // shift the removal caused.
	                                        requirements.remove(parentIssue);
	                                        requirements.add((requirements.indexOf(item)+1), parentIssue);
	                                        // Returning to the matched item's new position
	                                        // rechecks the element that moved into the freed slot
	                                        // before the scan moves on.
	                                        parentPosition = requirements.indexOf(item);
	                                        break;
	                                }
	                                else
	                                	parentPosition = requirements.indexOf(parentIssue) + 1;
	                        }
				// When nothing matched, the loop's last else has set the position to the slot
				// after the current issue, so the scan simply moves forward one place.
				index = parentPosition;
			}
		}
	}

	
	/**
	 * Does the same single step as the inner loop of sortIssuesByParent for one issue. It moves
	 * selectedIssue after the first later item found in its parent list and returns the index from
	 * which a caller would continue.
	 */
	private int moveIssueAfterParent(Issue selectedIssue, List requirements) {
		for (int i = requirements.indexOf(selectedIssue); i < requirements.size(); i++) {
			Issue item = (Issue)requirements.get(i);
			if (synapseUtil.getParentList(selectedIssue).contains(item.getKey())) {
				requirements.remove(selectedIssue);
				requirements.add(requirements.indexOf(item) + 1, selectedIssue);
				// After the move this is the item's index, which is also the slot the moved issue
				// left behind, so the caller revisits the element that moved there.
				return requirements.indexOf(item);
			}
		}
		// With no parent found later in the list, the issue stays where it is and the next index
		// is one past it.
		return requirements.indexOf(selectedIssue) + 1;
	}

	
	/**
	 * Generate breadcrumbs elements as a list of maps with the keys
	 * 'key', 'summary', 'issuetypeid', 'issuetypename', 'issuetypecolor',
	 * 'state', 'colorKey', 'level' and, except for the last element, 'split'.
	 * @param parentList the parent list
	 * @param issueKey the issue key
	 * @return the breadcrumbs
	 */
	public final List getBreadcrumbs(List parentList, String issueKey) {
		// Collects keys from parentList in order until it reaches issueKey, which is not included.
		// It then reverses them and builds a display map for each issue by loading it through the
		// issue manager.
		List listLocal = null;
		for (Object object : parentList) {
			String parentIssueKey = (String)object;
			// A blank issueKey never stops the loop, so all of parentList is used. With [C, B, A]
			// and issueKey "B", only C is collected.
			if(StringUtils.isNotBlank(issueKey) && parentIssueKey.equals(issueKey)) {
				break;
			}
			if (listLocal == null) {
				listLocal = new ArrayList();
			}
			listLocal.add(parentIssueKey);
		}
		List listR = new ArrayList();
		if (listLocal != null) {
			// Reversing [C, B, A] gives [A, B, C], so the first element of parentList ends up as
			// the last breadcrumb.
			Collections.reverse(listLocal);
			for (Object object : listLocal) {
				String issueKeyItem = (String)object;
				Map item = new HashMap();
				// Each key is loaded again through the issue manager, so every key must name an
				// existing issue for the calls below to work.
				MutableIssue parent = JiraComponentCache.getIssueManager2().getIssueObject(issueKeyItem);

				item.put("key", issueKeyItem);
				item.put("summary", parent.getSummary());
				item.put("issuetypeid", parent.getIssueTypeObject().getId());
				item.put("issuetypename", parent.getIssueTypeObject().getName());
				item.put("issuetypecolor", 
					DashboardConfig.getIssueTypeColor(parent.getIssueTypeObject().getId()));
				item.put("state", SynapseUtil.getTestCaseStateForIssue(parent));
				item.put("colorKey", synapseUtil.getClassColorByIssue(parent));
				// The level is the length of that issue's own parent list, so a root issue has
				// level 0.
				item.put("level", synapseUtil.getParentList(parent).size());
				// This compares with != (the same object, not equal strings) against the last list
				// element. The entry holding the last element's object gets no "split", and every
				// other entry gets "/".
				if (listLocal.get(listLocal.size() - 1) != issueKeyItem) {
					item.put("split", "/");
				}
				listR.add(item);
			}
		}
		// When nothing was collected the result is an empty list, not null.
		return listR;
	}
	

	/**
	 * Collects the distinct option values of the requirement field
	 * of the given issues.
	 *
	 * @param values the issue keys
	 * @return the list
	 */
	public static List collectRequirementOptionValues(String[] values) {
		// Returns null when values is null or empty. Otherwise it returns a list, possibly empty,
		// of distinct option values from the requirement field of each issue key.
		List listR = null;
		if (values != null && values.length > 0) {
			listR = new ArrayList();
			Issue issue = null;
			List listLinkedReq = null;
			for (String value : values) {
				issue = JiraComponentCache.getIssueManager2().getIssueObject(value);
				// The requirement field value is read as a List of Option, and an issue with no
				// value is skipped.
				listLinkedReq = (List)issue.getCustomFieldValue(SynapseUtil.getRequirementField());
				if (listLinkedReq != null) {
					for (Object object : listLinkedReq) {
						Option option = (Option)object;
						// contains() keeps only the first time each value is seen. Values from
						// different issues like ["X", "Y"] and ["Y", "Z"] give [X, Y, Z] in
						// first-seen order.
						if (!listR.contains(option.getValue())) {
							listR.add(option.getValue());
						}
					}
				}
			}
		}
		return listR;
	}
	
	/**
	 * Gets a requirements for the requirements tree on dashboard.
	 *
	 * @param project the project
	 * @param parentKey the parent key
	 * @param startIndex the start index
	 * @param jiraUser the user
	 * @return the requirments tree
	 */
	public final Map getRequirementsTree(Project project, String parentKey, int startIndex, User jiraUser) {
		// Returns one tree node per call for the project's requirement tree. It gives the roots
		// when parentKey is blank and the direct children of parentKey otherwise, along with two
		// totals.
		logger.debug("<< getRequirements()");

		Map mapResult = new HashMap();
		List requirements = null;
		
		// collect total count requirements
		queryBuilder = JqlQueryBuilder.newBuilder();
		// This first query counts every requirement in the project, roots and children alike, with
		// no ordering because only the count is used.
		queryBuilder.where().project(project.getKey());
		queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		// Both totals are stored only when they are positive, so a missing key means zero.
		if (lastSearchCount > 0) {
			mapResult.put("totalCountReq", lastSearchCount);
		}
		
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project(project.getKey());
		queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));
		
		// A blank parentKey selects root requirements (empty parent field). Any other value
		// selects the issues whose parent field equals that key.
		if (StringUtils.isBlank(parentKey)) {
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		} else {
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentKey);
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		if (lastSearchCount > 0) {
			mapResult.put("totalCount", lastSearchCount);
		}

		// DEFAULT_COUNT is 1, so each call fetches at most one issue. startIndex picks which one,
		// with 0 being the first in key order and totalCount - 1 the last.
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, DEFAULT_COUNT));

		requirements = searchResults.getIssues();
		if(requirements != null && !requirements.isEmpty()) {
			logger.debug("Found issue: " + requirements.size());
			List listR = new ArrayList();
			Map mapR = null;
			
			for (Object object : requirements) {
				Issue issue = (Issue)object;
				mapR = new HashMap();
				mapR.put("key", issue.getKey());
				mapR.put("summary", issue.getSummary());
				// hasChildRequirements replaces queryBuilder and query. This is harmless here
				// because the page was already fetched, but afterwards the query field holds the
				// child-count query.
				mapR.put("isExistsChilds", this.hasChildRequirements(issue, null));
				// The level is the number of entries in the issue's parent list, so roots are at
				// level 0.
				mapR.put("level", synapseUtil.getParentList(issue).size());
				mapR.put("state", SynapseUtil.getTestCaseStateForIssue(issue));
				listR.add(mapR);
			}
			mapResult.put("issues", listR);
		} else {
			logger.debug("Not found issue");
		}
		logger.debug(">> getRequirements()");
		return mapResult;
	}
	
	/**
	 * Gets requirements of the project as a flat line.
	 *
	 * @param project the project
	 * @param startIndex the start index
	 * @param canShowLinkedRequirements if false, only requirements with an empty test case field are included
	 * @param jiraUser the user
	 * @return the requirements line
	 */
	public final Map getRequirementsLine2(Project project, int startIndex, boolean canShowLinkedRequirements, User jiraUser) {
		// Returns one project requirement per call as a flat list entry, with level always 0.
		// Parent links are ignored, and issues linked through the test case field can optionally
		// be left out.
		logger.debug("<< getRequirementsLine()");

		Map mapResult = new HashMap();
		List requirements = null;
		
		// collect total count requirements
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.where().project(project.getKey());
		queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));
		// When canShowLinkedRequirements is false, only requirements whose test case field is
		// empty are counted and listed.
		if(!canShowLinkedRequirements) {
			queryBuilder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).isEmpty();
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		if (lastSearchCount > 0) {
			mapResult.put("totalCountReq", lastSearchCount);
		}		
		
		// This query has the same conditions as the count above and adds only key ordering.
		// totalCount is therefore the same count taken a second time.
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project(project.getKey());
		queryBuilder.where().and().issueType((String[])SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));
		if (!canShowLinkedRequirements) {
			queryBuilder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).isEmpty();
		}
		query = queryBuilder.buildQuery();
		logger.debug("Search query: " + query.toString());
		lastSearchCount = searchService.searchCount(jiraUser, query);
		if (lastSearchCount > 0) {
			mapResult.put("totalCount", lastSearchCount);
		}
		// With DEFAULT_COUNT at 1, startIndex chooses the single requirement returned, counted in
		// issue key order.
		SearchResults searchResults = searchService.search(jiraUser, query, new PagerFilter(startIndex, DEFAULT_COUNT));

		requirements = searchResults.getIssues();
		if(requirements != null && !requirements.isEmpty()) {
			logger.debug("Found issue: " + requirements.size());
			List listR = new ArrayList();
			Map mapR = null;
			
			for (Object object : requirements) {
				Issue issue = (Issue)object;
				mapR = new HashMap();
				mapR.put("key", issue.getKey());
				mapR.put("summary", issue.getSummary());
				// The level is fixed at 0 and no child lookup is done, because the line view shows
				// no hierarchy.
				mapR.put("level", 0);
				mapR.put("state", SynapseUtil.getTestCaseStateForIssue(issue));
				listR.add(mapR);
			}
			mapResult.put("issues", listR);
		} else {
			logger.debug("Not found issue");
		}
		logger.debug(">> getRequirementsLine()");
		return mapResult;
	}
}
