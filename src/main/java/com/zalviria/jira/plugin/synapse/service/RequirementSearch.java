/*
 * Builds JQL queries with Jira's JqlQueryBuilder to find requirement issues and runs them through
 * SearchService. The searches cover top-level issues whose parent-requirement field is empty,
 * children whose parent-requirement field equals a given key, and saved-filter queries narrowed to
 * requirement issue types. Most paged methods first call searchCount to derive a page count, then
 * search with a PagerFilter, and return a raw Map holding "pages" and "issues". The jqlBuilder,
 * query and totalCount fields are reassigned by the query-building methods rather than passed
 * between them, so they carry no state a caller can rely on across calls. Helper methods reorder a
 * result list so children follow their parents, turn a chain of parent keys into breadcrumb maps,
 * and collect distinct requirement option values.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.search.SearchException;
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
 * The search service and a SynapseUtil instance are taken when an instance is constructed, and
 * every query method reuses them.
 */
public class RequirementSearch {
	private static Logger.Log log = JiraComponentCache.getLogger(RequirementSearch.class);
	/**
	 * Fetched once per instance from JiraComponentCache; getRequirementsByKeysSorted fetches the
	 * service again instead of using this field.
	 */
	private SearchService searchService = JiraComponentCache.getSearchService2();
	/**
	 * jqlBuilder, query and totalCount are scratch state that each query method overwrites; a
	 * value left here describes only whichever call last assigned it.
	 */
	private JqlQueryBuilder jqlBuilder;
	private Query query;
	private long totalCount;
	/**
	 * Instance needed because getParentList and getClassColorByIssue are called on an object,
	 * while the other SynapseUtil helpers used here are static.
	 */
	private SynapseUtil synapseUtil = new SynapseUtil();
	/**
	 * Used as the maximum result count in PagerFilter by getProjectRequirements and
	 * getRequirementsLine2, so each of their calls returns at most one issue.
	 */
	private static final int MIN_PAGE = 1;

	/**
	 * Returns top-level requirements of one project, sorted by key: issues of the project's
	 * requirement types whose parent-requirement field is empty. project must be non-null and
	 * offset positive. The map gets "issues" when the search returns a list, and "pages" only when
	 * there is more than one page.
	 */
	public Map getRootRequirements(Project project, int startPage, int offset) throws SearchException {
		// Searches run as the logged-in user taken from the authentication context, not as a
		// passed-in user.
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getRequirementsRoot()");
		log.debug("Input parameters:");
		log.debug("Project: " + ((project == null) ? "is null" : "is not null [key:" + project.getKey() + "]"));
		log.debug("Start index: " + startPage);
		log.debug("Max count: " + offset);
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().project().eq(project.getKey());
		// false is passed to getRequirementIssueTypeIds here, while the child and all-level
		// searches pass true.
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(project, false).toArray(new String[0]));
		// isEmpty on the parent-requirement field is what limits the result to roots; children
		// carry their parent's key in that field.
		jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(searcher, query);
		// Ceiling division: 25 matches with offset 10 gives 2 full pages plus a remainder of 5, so
		// 3 pages. An offset of 0 throws ArithmeticException.
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}
		
		// A single page is not reported, so a caller must read a missing "pages" key as one page,
		// or as none when there are no matches.
		if (pages > 1) {
			returnVal.put("pages", pages);
		}

		// startPage is handed to PagerFilter as its zero-based start position, with offset as the
		// maximum number of results.
		result = searchService.search(searcher, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		// A null list leaves "issues" out of the map entirely.
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		log.debug(">> getRequirementsRoot()");
		return returnVal;
	}

	/**
	 * Loads a saved filter's query for user and narrows it to requirement issue types, looked up
	 * without a project, with an empty parent-requirement field. If the filter yields no query,
	 * the method returns pages 0 and an empty issue list without searching. Unlike the project
	 * methods, "pages" is always set here, and searches run as the given user.
	 */
	public Map getRequirementsByFilter(long filterId, int startPage, int offset, User user) throws SearchException {
		Map returnVal = new HashMap();
		SearchResults result = null;
		FilterManager edm = new FilterManager();
		Query filterQuery = edm.getQueryFromFilterById(filterId, user);

		if (filterQuery != null) {
			// newBuilder(filterQuery) starts from the filter's own clauses and ordering, so the
			// added clauses are ANDed onto them.
			jqlBuilder = JqlQueryBuilder.newBuilder(filterQuery);
			jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(null, false).toArray(new String[0]));
			jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		} else {
			returnVal.put("pages", 0);
			returnVal.put("issues", new ArrayList());
			return returnVal;
		}

		// This local query shadows the field, so the query field keeps whatever an earlier call
		// left there.
		Query query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		log.debug("pages: " + pages);
		returnVal.put("pages", pages);

		result = searchService.search(user, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		return returnVal;
	}
	
	/**
	 * Searches root requirements across several projects, with optional filters; each null, empty
	 * or blank filter argument adds no clause. projects must be a non-null list of Long project
	 * ids. fixVersions and components must hold Long ids and additionalSearchIssues must hold key
	 * strings, or toArray fails on the wrong element type.
	 */
	public Map searchRequirementsInProjects(List projects, List fixVersions, List components, String assingee, String reporter, String input, int startPage, int offset,
			List additionalSearchIssues) throws SearchException {
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		
		if (fixVersions != null && !fixVersions.isEmpty()) {
			jqlBuilder.where().and().fixVersion((Long[]) fixVersions.toArray(new Long[0]));
		}
		
		if (components != null && !components.isEmpty()) {
			jqlBuilder.where().and().component((Long[]) components.toArray(new Long[0]));
		}
		
		if (StringUtils.isNotBlank(assingee)) {
			jqlBuilder.where().and().assignee().eq().string(assingee);
		}
		
		if (StringUtils.isNotBlank(reporter)) {
			jqlBuilder.where().and().reporter().eq().string(reporter);
		}
		
		if (additionalSearchIssues != null && !additionalSearchIssues.isEmpty()) {
			jqlBuilder.where().and().issue().in((String[]) additionalSearchIssues.toArray(new String[0]));
		}

		// Opens a group that ORs one sub-clause per project, pairing each project id with that
		// project's own requirement types. For ids 10 and 20 this gives (project 10 AND type in
		// its types) OR (project 20 AND type in its types).
		jqlBuilder.where().and().sub();
		
		for (int i = 0; i < projects.size(); i++) {
			jqlBuilder.where().sub().project().eq((Long) projects.get(i)).and()
					.issueType(SynapseUtil.getRequirementIssueTypeIds(JiraComponentCache.getProjectManager2().getProjectObj((Long) projects.get(i)), false).toArray(new String[0])).endsub();
			
			// or() is placed only between entries, so the group does not end on a dangling OR.
			if (i != (projects.size() - 1)) {
				jqlBuilder.where().or();
			}
		}
		
		jqlBuilder.where().endsub();
		// Applied after the project group closes, so the root-only rule holds for every project in
		// it.
		jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		
		// Text search covers summary or description. Input made only of letters, digits and spaces
		// gets a trailing * for prefix matching, so "login page" becomes "login page*", while
		// input such as "log-in" is passed as typed.
		if (StringUtils.isNotBlank(input)) {
			jqlBuilder.where().and().sub().summary().like(StringUtils.isAlphanumericSpace(input) ? input + "*" : input).or().description()
					.like(StringUtils.isAlphanumericSpace(input) ? input + "*" : input).endsub();
		}
		
		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(searcher, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		log.debug("pages: " + pages);
		returnVal.put("pages", pages);

		result = searchService.search(searcher, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		return returnVal;
	}
	
	/**
	 * Same query as getRootRequirements, plus a not-equal clause on the issue key when parentIssue
	 * is not blank, so that issue is left out of the roots. The "pages" and "issues" rules are the
	 * same as well.
	 */
	public Map getRootRequirementsByParentReq(Project project, int startPage, String parentIssue, int offset) throws SearchException {
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getRequirementsRootByCFParentReq()");
		log.debug("Input parameters:");
		log.debug("Project: " + ((project == null) ? "is null" : "is not null [key:" + project.getKey() + "]"));
		log.debug("Parent issue key: " + ((parentIssue == null) ? "is null" : "is not null [issueKey:" + parentIssue + "]"));
		log.debug("Start index: " + startPage);
		log.debug("Max count: " + offset);
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().project().eq(project.getKey());
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(project, false).toArray(new String[0]));
		jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();

		if (StringUtils.isNotBlank(parentIssue)) {
			jqlBuilder.where().and().issue().notEq(parentIssue);
		}

		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(searcher, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		if (pages > 1) {
			returnVal.put("pages", pages);
		}

		result = searchService.search(searcher, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		log.debug(">> getRequirementsRootByCFParentReq()");
		return returnVal;
	}
	
	/**
	 * Searches direct children of parent: issues in the parent's project and of its requirement
	 * types whose parent-requirement field equals the parent's key. The optional filters are the
	 * same as in searchRequirementsInProjects. parent must be non-null.
	 */
	public Map searchChildRequirements(Issue parent, List fixVersions, List components, String assingee, String reporter, String input, int startPage, int offset, List additionalSearchIssues) throws SearchException {
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().project().eq(parent.getProjectObject().getKey());
		
		if (fixVersions != null && !fixVersions.isEmpty()) {
			jqlBuilder.where().and().fixVersion((Long[]) fixVersions.toArray(new Long[0]));
		}
		
		if (components != null && !components.isEmpty()) {
			jqlBuilder.where().and().component((Long[]) components.toArray(new Long[0]));
		}
		
		if (StringUtils.isNotBlank(assingee)) {
			jqlBuilder.where().and().assignee().eq().string(assingee);
		}
		
		if (StringUtils.isNotBlank(reporter)) {
			jqlBuilder.where().and().reporter().eq().string(reporter);
		}
		
		if (additionalSearchIssues != null && !additionalSearchIssues.isEmpty()) {
			jqlBuilder.where().and().issue().in((String[]) additionalSearchIssues.toArray(new String[0]));
		}
		
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(parent.getProjectObject(), true).toArray(new String[0]));
		jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parent.getKey());
		
		// Unlike the project searches, the raw input is always matched. A prefix form is ORed in
		// only when the input has letters and digits alone, so "abc" matches "abc" or "abc*",
		// while "abc def" contains a space and is matched only as typed.
		if (StringUtils.isNotBlank(input)) {
			boolean isAlphanumeric = StringUtils.isAlphanumeric(input);
			
			jqlBuilder.where().and().sub().summary().like(input).or().description().like(input);
			
			if (isAlphanumeric) {
				jqlBuilder.where().or().summary().like(input + "*").or().description().like(input + "*");
			}
			
			// Closes the group opened before the summary match, so its ORs stay inside parentheses
			// and cannot loosen the ANDed filters above.
			jqlBuilder.where().endsub();
		}
		
		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(searcher, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		log.debug("pages: " + pages);
		returnVal.put("pages", pages);

		result = searchService.search(searcher, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		return returnVal;
	}
	
	/**
	 * Filter version of the child search: the saved filter's query narrowed to requirement types,
	 * with the parent-requirement field equal to parent's key. A missing filter query gives pages
	 * 0 and an empty list without searching. parent must be non-null when the filter exists.
	 */
	public Map getChildRequirementsByFilter(long filterId, Issue parent, int startPage, int offset, User user) throws SearchException {
		Map returnVal = new HashMap();
		SearchResults result = null;
		FilterManager edm = new FilterManager();
		Query filterQuery = edm.getQueryFromFilterById(filterId, user);

		if (filterQuery != null) {
			jqlBuilder = JqlQueryBuilder.newBuilder(filterQuery);
			jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(null, true).toArray(new String[0]));
			jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parent.getKey());
		} else {
			returnVal.put("pages", 0);
			returnVal.put("issues", new ArrayList());
			return returnVal;
		}

		Query query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		log.debug("pages: " + pages);
		returnVal.put("pages", pages);

		result = searchService.search(user, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		return returnVal;
	}
	
	/**
	 * Like getRequirementsByFilter, but keeps issues at every level of the hierarchy and adds only
	 * the requirement-type restriction.
	 */
	public Map getRequirementsByFilterAll(long filterId, int startPage, int offset, User user) throws SearchException {
		Map returnVal = new HashMap();
		SearchResults result = null;
		FilterManager edm = new FilterManager();
		Query filterQuery = edm.getQueryFromFilterById(filterId, user);

		if (filterQuery != null) {
			jqlBuilder = JqlQueryBuilder.newBuilder(filterQuery);
			jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(null, true).toArray(new String[0]));
		} else {
			returnVal.put("pages", 0);
			returnVal.put("issues", new ArrayList());
			return returnVal;
		}

		Query query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		log.debug("pages: " + pages);
		returnVal.put("pages", pages);

		result = searchService.search(user, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Issue not found");
		}

		return returnVal;
	}
	
	/**
	 * Uses the same filters and text matching as searchRequirementsInProjects, with two
	 * differences. There is no parent-requirement restriction, so children are returned too. A
	 * null or empty projects list searches requirement types across all projects instead of
	 * grouping per project.
	 */
	public Map searchRequirementsInProjectsOrAll(List projects, List fixVersions, List components, String assingee, String reporter, String input, int startPage, int offset, List additionalSearchIssues) throws SearchException {
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		
		if (fixVersions != null && !fixVersions.isEmpty()) {
			jqlBuilder.where().and().fixVersion((Long[]) fixVersions.toArray(new Long[0]));
		}
		
		if (components != null && !components.isEmpty()) {
			jqlBuilder.where().and().component((Long[]) components.toArray(new Long[0]));
		}
		
		if (StringUtils.isNotBlank(assingee)) {
			jqlBuilder.where().and().assignee().eq().string(assingee);
		}
		
		if (StringUtils.isNotBlank(reporter)) {
			jqlBuilder.where().and().reporter().eq().string(reporter);
		}
		
		if (additionalSearchIssues != null && !additionalSearchIssues.isEmpty()) {
			jqlBuilder.where().and().issue().in((String[]) additionalSearchIssues.toArray(new String[0]));
		}
		
		if (projects != null && projects.size() > 0) {
			jqlBuilder.where().and().sub();

			for (int i = 0; i < projects.size(); i++) {
				jqlBuilder.where().sub().project().eq((Long) projects.get(i)).and().issueType(SynapseUtil.getRequirementIssueTypeIds(JiraComponentCache.getProjectManager2().getProjectObj((Long) projects.get(i)), true)
						.toArray(new String[0])).endsub();
				
				if (i != (projects.size() - 1)) {
					jqlBuilder.where().or();
				}
			}
			
			jqlBuilder.where().endsub();
		} else {
			// With no projects, type ids are looked up with a null project and no project clause
			// is added.
			jqlBuilder.where().issueType(SynapseUtil.getRequirementIssueTypeIds(null, true).toArray(new String[0]));
		}

		if (StringUtils.isNotBlank(input)) {
			jqlBuilder.where().and().sub().summary().like(StringUtils.isAlphanumericSpace(input) ? input + "*" : input).or().description()
					.like(StringUtils.isAlphanumericSpace(input) ? input + "*" : input).endsub();
		}
		
		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(searcher, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		log.debug("pages: " + pages);
		returnVal.put("pages", pages);

		result = searchService.search(searcher, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Issue not found");
		}

		return returnVal;
	}

	/**
	 * Lists parent's direct children, matched by the parent-requirement field, sorted by key.
	 * "pages" is set only when there is more than one page, and "issues" only when the search
	 * returns a list.
	 */
	public Map getChildRequirements(Issue parent, int startPage, int offset) throws SearchException {
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().project().eq(parent.getProjectObject().getKey());
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(parent.getProjectObject(), true).toArray(new String[0]));
		jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parent.getKey());
		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(searcher, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		if (pages > 1) {
			returnVal.put("pages", pages);
		}

		result = searchService.search(searcher, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		return returnVal;
	}

	/**
	 * Like getChildRequirements, but drops the issue keyed excludeIssue from the results when that
	 * argument is not blank.
	 */
	public Map getChildRequirementsExcluding(Issue parent, int startPage, String excludeIssue, int offset) throws SearchException {
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().project().eq(parent.getProjectObject().getKey());
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(parent.getProjectObject(),true).toArray(new String[0]));
		jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parent.getKey());

		if (StringUtils.isNotBlank(excludeIssue)) {
			jqlBuilder.where().and().issue().notEq(excludeIssue);
		}

		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(searcher, query);
		int pages = (int) (totalCount / offset);

		if ((totalCount % offset) > 0) {
			pages++;
		}

		if (pages > 1) {
			returnVal.put("pages", pages);
		}

		result = searchService.search(searcher, query, new PagerFilter(startPage, offset));
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		return returnVal;
	}
	
	/**
	 * Answers whether parent has at least one direct child other than excludeIssue, using only
	 * searchCount so no issues are loaded. parent must be non-null, because the null check covers
	 * only the log line.
	 */
	public boolean hasChildRequirements(Issue parent, String excludeIssue) throws SearchException {
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< isExistsChilds()");
		log.debug("Input parameters:");
		log.debug("Issue: " + ((parent == null) ? "is null" : "is not null [issueKey: " + parent.getKey() + "]"));
		log.debug("Issue key: " + ((excludeIssue == null) ? "is null" : "is not null [issueKey: " + excludeIssue + "]"));
		
		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().project().eq(parent.getProjectObject().getKey());
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(parent.getProjectObject(), true).toArray(new String[0]));
		jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parent.getKey());

		if (StringUtils.isNotBlank(excludeIssue)) {
			jqlBuilder.where().and().issue().notEq(excludeIssue);
		}

		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		log.debug(">> isExistsChilds()");
		
		if(searchService.searchCount(searcher, query)>0)
			return true;
		else 
			return false;		
	}

	/**
	 * Loads the requirement-type issues whose keys are in requirements, sorted by key, with no
	 * paging limit. Keys of issues of other types match nothing and are left out. The search's
	 * issue list is returned directly, and it may be null.
	 */
	public List getRequirementsByKeys2(String[] requirements) throws SearchException {
		
		User searcher = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getRequirementsByKeys()");
		log.debug("Input parameters:");
		log.debug("Array Requiremnt Key: " + ((requirements == null) ? "is null" : "is not null, size " + requirements.length));
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().issueType(SynapseUtil.getRequirementIssueTypeIds(null, true).toArray(new String[0]));
		jqlBuilder.where().and().issue().in(requirements);
		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		result = searchService.search(searcher, query, PagerFilter.getUnlimitedFilter());
		List<Issue> issues = result.getIssues();

		if (issues != null) {
			log.debug("Found issue: " + issues.size());
		} else {
			log.debug("Not found issue");
		}

		log.debug(">> getRequirementsByKeys()");
		return issues;
	}
	/**
	 * Loads one page of the requirement issues with the given keys, ordered by
	 * SynapseUtil.addSortBuilder from sortBy and sortDir, then rearranges the page so children
	 * follow their parents. Search failures are logged and their messages collected under "errors"
	 * instead of being thrown. Page size comes from the dashboard panel limit rather than a
	 * parameter.
	 */
	public Map getRequirementsByKeysSorted(String sortBy, String sortDir, String[] requirements, User user, int startPage){
		

	        Map<String, Object> returnVal = new HashMap<String, Object>();
	        List errors = new ArrayList();
	        // This local Long shadows the field, so the totalCount field is not touched here; it
	        // stays 0 when the count fails.
	        Long totalCount = 0l;
	        List<Issue> returnIssues = null;
	        jqlBuilder = JqlQueryBuilder.newBuilder();
	        SynapseUtil.addSortBuilder(jqlBuilder, sortBy, sortDir);
	        jqlBuilder.where().issueType(SynapseUtil.getRequirementIssueTypeIds(null, true).toArray(new String[0]));
	        jqlBuilder.where().and().issue().in(requirements);
	        query = jqlBuilder.buildQuery();
	        log.debug("Query" + query);
	        try {
	            totalCount = JiraComponentCache.getSearchService2().searchCount(user, query);
	        } catch (SearchException ex) {
	            log.error("error searching: ", ex);
	            errors.add(ex.getMessage());
	        }
	        log.debug("totalCount: " + totalCount);
	        // Same ceiling division with the panel limit: a limit of 10 and 25 matches give 3
	        // pages. "pages" is set only above one.
	        int pages = (int) (totalCount / DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));

	        if ((totalCount % DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")) > 0) {
	            pages++;
	        }

	        log.debug("pages: " + pages);
	        if (pages > 1)
	            returnVal.put("pages", pages);
	        
	        try {
	        	if (query != null) {
		        	// Here startPage is a zero-based page number: with a limit of 10, startPage 2
		        	// starts at result 20.
		        	returnIssues = JiraComponentCache.getSearchService2().search(user, query, 
		        			new PagerFilter((startPage * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"))).getIssues();
		        }
	        } catch (SearchException ex) {
	            log.error(ex);
	            errors.add(ex.getMessage());
	        }
	        // If the search failed, returnIssues is null and arrangeHierarchy returns at once, so
	        // "issues" maps to null.
	        arrangeHierarchy(returnIssues);
	        returnVal.put("issues", returnIssues);
	        returnVal.put("errors", errors);
	        return returnVal;
	}
	
	/**
	 * Reorders issues in place so that each issue moves right after the first issue later in the
	 * list whose key is in its parent list. i walks forward; after a move it jumps to the parent's
	 * new index, so the parent is examined next. A list of zero or one issue is left unchanged.
	 */
	public void arrangeHierarchy(List issues) {

		if ((issues == null) || issues.isEmpty()) {
			return;
		}

		int i = 0;
		while (i != (issues.size() - 1)) { // Move each issue after its parent
			Issue issue1 = (Issue) issues.get(i);
			// Trace with [C, P], where P is C's parent and P has no parents in the list. At i 0, C
			// moves behind P giving [P, C] and i becomes 0. P finds nothing, so i becomes 1, which
			// equals size - 1 and ends the loop.
			int index = moveAfterParent(issue1, issues);
			i = index;
		}

	}
	/**
	 * Scans from issue1's position to the end for an issue whose key is in issue1's parent list.
	 * On the first hit, issue1 is removed and reinserted just after that issue, and the parent's
	 * new index is returned. With no hit, it returns the index after issue1. A parent placed
	 * earlier in the list is never found, so issue1 stays where it is in that case.
	 */
	private int moveAfterParent(Issue issue1, List issues) {
		int index = issues.indexOf(issue1);
		boolean interchanged = false;

		for (int t = index; t < issues.size(); t++) {
			Issue child = (Issue) issues.get(t);
			List<String> parents = synapseUtil.getParentList(issue1);

			if (parents.contains(child.getKey())) {
				interchanged = true;
				// Removal comes first, so indexOf(child) already accounts for the shift left by
				// one before issue1 is inserted after the parent.
				issues.remove(issue1);
				issues.add(issues.indexOf(child) + 1, issue1);
				index = issues.indexOf(child);
				break;
			}
		}

		return (interchanged == true) ? index : (issues.indexOf(issue1) + 1);
	}
	
	/**
	 * Turns an ordered list of parent key strings into breadcrumb entries. Keys are taken from the
	 * start until excludeParent is met, which ends the scan, so that key and everything after it
	 * are dropped. For ["B", "A", "R"] with excludeParent "R", the kept keys ["B", "A"] become
	 * entries A then B. An empty list is returned when no key is kept.
	 */
	public List buildBreadcrumb(List issuesList, String excludeParent) {
		List<String> breadcrumbList = null;

		for (String parent : (List<String>) issuesList) {
			if (StringUtils.isNotBlank(excludeParent) && parent.equals(excludeParent)) {
				break;
			}

			if (breadcrumbList == null) {
				breadcrumbList = new ArrayList<String>();
			}

			breadcrumbList.add(parent);
		}

		List<Map> returnValues = new ArrayList();

		if (breadcrumbList != null) {
			Map<String, Object> dataMap = null;
			Collections.reverse(breadcrumbList); // as it fills the first parent need to swap to end for proper breadcrumb
			MutableIssue issue = null;

			for (String parentKey : (List<String>) breadcrumbList) {
				dataMap = new HashMap();
				// Every kept key must resolve to an issue, because the result is used without a
				// null check.
				issue = JiraComponentCache.getIssueManager2().getIssueObject(parentKey);
				dataMap.put("key", parentKey);
				dataMap.put("summary", issue.getSummary());
				dataMap.put("issuetypeid", issue.getIssueTypeObject().getId());
				dataMap.put("issuetypename", issue.getIssueTypeObject().getName());
				dataMap.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issue.getIssueTypeObject().getId()));
				dataMap.put("state", SynapseUtil.getTestCaseStateForIssue(issue));
				dataMap.put("colorKey", synapseUtil.getClassColorByIssue(issue));
				// level is the number of keys that getParentList returns for this issue.
				dataMap.put("level", synapseUtil.getParentList(issue).size());

				// Every entry but the final one gets a "/" split marker, so in the example A gets
				// one and B does not.
				if (breadcrumbList.get(breadcrumbList.size() - 1) != parentKey) {
					dataMap.put("split", "/");
				}

				returnValues.add(dataMap);
			}
		}

		return returnValues;
	}
	
	/**
	 * Gathers the distinct option values of the requirement custom field across the issues with
	 * the given keys, in the order first seen. Returns null, not an empty list, for null or empty
	 * params. Each key must resolve to an issue, and issues whose field is unset are skipped.
	 */
	public static List getRequirementFieldValues(String[] params) {
		List fieldValues = null;

		if ((params != null) && (params.length > 0)) {
			fieldValues = new ArrayList();
			Option requirement = null;
			Issue issue = null;

			for (String requirementKey : params) {
				issue = JiraComponentCache.getIssueManager2().getIssueObject(requirementKey);
				List<Option> requirements = (List<Option>) issue.getCustomFieldValue(SynapseUtil.getRequirementField());

				if (requirements != null) {
					for (Option curReq : requirements) {
						// Duplicates are dropped with a list contains check: values X, Y from one
						// issue and Y, Z from another give [X, Y, Z].
						if (!fieldValues.contains(curReq.getValue())) {
							fieldValues.add(curReq.getValue());
						}
					}
				}
			}
		}

		return fieldValues;
	}
	
	/**
	 * Runs two counts and one fetch for project. totalCountIssue counts every requirement-type
	 * issue in the project. totalCount counts only roots when parentRequirement is blank, or only
	 * that key's children otherwise. Each count key is set only when above zero, and "issues" only
	 * when the one-item page is non-empty.
	 */
	public Map getProjectRequirements(Project project, String parentRequirement, int startPage, User user) throws SearchException {
		log.debug("<< getRequirements()");
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.where().project(project.getKey());
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));
		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			returnVal.put("totalCountIssue", totalCount);
		}

		// The builder is rebuilt from scratch, so the key ordering and parent clause do not leak
		// into the first counting query.
		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().project(project.getKey());
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));

		if (StringUtils.isBlank(parentRequirement)) {
			jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		} else {
			jqlBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentRequirement);
		}

		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			returnVal.put("totalCount", totalCount);
		}
		
		// MIN_PAGE as the maximum gives a single issue, and startPage picks its zero-based
		// position, so startPage 3 returns the fourth matching issue by key.
		result = searchService.search(user, query, new PagerFilter(startPage, MIN_PAGE));
		List<Issue> issues = result.getIssues();

		if (issues != null && !issues.isEmpty()) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issues");
		}

		log.debug(">> getRequirements()");
		
		return returnVal;
	}
	
	/**
	 * Counts and fetches requirement-type issues of project. When withTC is false, only issues
	 * whose test-case field is empty are included. Both queries carry the same clauses and the
	 * second only adds key ordering, so totalCountIssue and totalCount hold the same number. Like
	 * getProjectRequirements, it returns at most one issue per call.
	 */
	public Map getRequirementsLine2(Project project, int startPage, boolean withTC, User user) throws SearchException {
		log.debug("<< getRequirementsLine()");
		Map returnVal = new HashMap();
		SearchResults result = null;

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.where().project(project.getKey());
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));

		if (!withTC) {
			jqlBuilder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).isEmpty();
		}

		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			returnVal.put("totalCountIssue", totalCount);
		}

		jqlBuilder = JqlQueryBuilder.newBuilder();
		jqlBuilder.orderBy().issueKey(SortOrder.ASC);
		jqlBuilder.where().project(project.getKey());
		jqlBuilder.where().and().issueType(SynapseUtil.getRequirementIssueTypeIds(project, true).toArray(new String[0]));

		if (!withTC) {
			jqlBuilder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).isEmpty();
		}
		
		query = jqlBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			returnVal.put("totalCount", totalCount);
		}

		// startPage selects which single issue in key order is returned, as MIN_PAGE caps the page
		// at one.
		result = searchService.search(user, query, new PagerFilter(startPage, MIN_PAGE));
		List<Issue> issues = result.getIssues();

		if (issues != null && !issues.isEmpty()) {
			log.debug("Found issue: " + issues.size());
			returnVal.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}

		log.debug(">> getRequirementsLine()");
		
		return returnVal;
	}
}
