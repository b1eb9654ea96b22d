/*
 * Finds test case and subtest issues through Jira's SearchService by building JQL with
 * JqlQueryBuilder. The criteria are project, suite custom field, parent-requirement and
 * requirement custom fields, issue keys, saved filters, free text, state and assignee. Most
 * methods start a fresh builder in the queryBuilder field, chain where() clauses, build into the
 * query field, then call searchCount and derive a ceiling page count before running search with a
 * PagerFilter. They return either a plain issue list or a map holding "pages", "issues" and
 * sometimes "totalCount" or "errors". The queryBuilder, query and totalCount fields are replaced
 * by each call, so they hold only the latest call's values. A few helpers sort issues, find
 * positions and build breadcrumb rows from parent keys.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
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

public class TestCaseSearcher {

	/**
	 * Shared static logger from the component cache; nearly every method logs its built JQL at
	 * debug level, so the exact query can be read from the log when results look wrong.
	 */
	private static Logger.Log log = JiraComponentCache.getLogger(TestCaseSearcher.class);

	/**
	 * Resolved once in the constructor; every count and search here goes through it except in
	 * getTestCasesByRequirement, which fetches the service from the cache again on each call.
	 */
	private SearchService searchService;
	/**
	 * Scratch builder replaced by JqlQueryBuilder.newBuilder() at the start of each query; clauses
	 * accumulate on it until buildQuery, so the order of where() calls inside a method is the
	 * order of the AND/OR chain.
	 */
	private JqlQueryBuilder queryBuilder;
	/**
	 * Last built query, reassigned by most methods; the filter-based methods declare a local
	 * variable with the same name and so leave this field as it was.
	 */
	private Query query;
	/**
	 * Holds the result of the latest searchCount in most methods; the key-based paged methods and
	 * getTestCasesByRequirement count into local variables instead and leave this field unchanged.
	 */
	private long totalCount;
	/**
	 * Page size of one, used by getTestCasesSummary, getTestCasesWithTypeFilter and
	 * getTestCasesLine2, so their startIndex selects exactly one issue from the ordered results.
	 */
	private final static int defaultValue = 1;

	/**
	 * Instance helper used only for getClassColorByIssue and getParentList; the other SynapseUtil
	 * members this class calls are static.
	 */
	private SynapseUtil synapseUtil;

	/**
	 * Takes the search service from the component cache and creates the SynapseUtil helper; no
	 * query state exists until one of the search methods runs.
	 */
	public TestCaseSearcher() {
		super();
		searchService = JiraComponentCache.getSearchService2();
		synapseUtil = new SynapseUtil();
	}

	/**
	 * This method finds test cases by searching criteria. Criteria - test case
	 * suite, text filter, paged reading. When nothing matches the text filter, the
	 * test cases are searched without it and filtered by key.
	 */
	public Map findTestCasesPaged(int startIndex, String projectKey, String[] suiteKeys, String filter, int pageSize)
			throws SearchException {
		// Both the count and the search run as the logged-in user taken from the authentication
		// context, so the result reflects what that user's search returns.
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		queryBuilder = JqlQueryBuilder.newBuilder();
		// This ordering by created date applies only to the first search; the fallback query built
		// further down sets no order at all.
		queryBuilder.orderBy().createdDate(SortOrder.ASC);

		// Base clause: project key equals projectKey AND issue type equals the test case type
		// name; later where().and() calls extend this same chain.
		queryBuilder.where().project().eq(projectKey).and().issueType()
				.eq(SynapseUtil.getTestCaseIssueTypeName());
		// Null or empty suiteKeys adds nothing; otherwise the suite custom field must be one of
		// the given values.
		if (suiteKeys != null && suiteKeys.length > 0) {
			queryBuilder.where().and().customField(SynapseUtil.getTestSuiteField().getIdAsLong()).in(suiteKeys);
		}

		log.debug("filter: " + filter);
		List<Issue> issuesList = new ArrayList<Issue>();
		// Text clause matches summary OR description inside its own group. A filter of only
		// letters, digits and spaces gets a trailing "*", so "login" is searched as "login*"; a
		// filter such as "a-b" is used unchanged.
		if (StringUtils.isNotBlank(filter)) {
			queryBuilder.where().and().sub().summary()
					.like(StringUtils.isAlphanumericSpace(filter) ? filter + "*" : filter).or().description()
					.like(StringUtils.isAlphanumericSpace(filter) ? filter + "*" : filter).endsub();
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		Map m = new HashMap();

		// Page count is a ceiling division: 23 matches with pageSize 10 gives 23 / 10 = 2,
		// remainder 3 > 0, so 3 pages. A pageSize of 0 throws ArithmeticException here, before any
		// search runs.
		totalCount = searchService.searchCount(user, query);
		log.debug("totalCount: " + totalCount);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		// "pages" always comes from the text-filtered count, including when the key-based fallback
		// below supplies the issues.
		m.put("pages", pages);

		SearchResults sr = null;
		// PagerFilter takes the index of the first result and the maximum count, so startIndex is
		// an offset into the ordered results, not a page number.
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = sr.getIssues();
		// An empty page triggers a second search that drops the text clause and matches the filter
		// against issue keys in memory instead.
		if (issues.size() == 0) {
			queryBuilder = JqlQueryBuilder.newBuilder();

			// Rebuilds the same project, type and suite clauses as above, without the text clause.
			queryBuilder.where().project().eq(projectKey).and().issueType()
					.eq(SynapseUtil.getTestCaseIssueTypeName());
			if (suiteKeys != null && suiteKeys.length > 0) {
				queryBuilder.where().and().customField(SynapseUtil.getTestSuiteField().getIdAsLong()).in(suiteKeys);
			}
			query = queryBuilder.buildQuery();
			log.debug("Search query: " + query.toString());

			sr = null;
			// The same startIndex and pageSize page this unfiltered list, so the key check below
			// thins one page of results and can return fewer than pageSize issues.
			sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
			List<Issue> allIssues = sr.getIssues();
			// extra filter by issue key
			for (Issue i : allIssues) {
				// Plain substring test on the key: filter "12" keeps PRJ-12 and PRJ-120 but not
				// PRJ-21.
				if (i.getKey().indexOf(filter) != -1) {
					issuesList.add(i);
				} else {
					log.debug("Not found issue");
				}
			}
			log.debug("Found issuesList: " + issuesList.size());
			removeDuplicateIssues(issuesList);
			m.put("issues", issuesList);
		}
		// The two branches test size() == 0 and size() != 0 on the same list, so exactly one of
		// them stores "issues".
		if (issues.size() != 0) {
			log.debug("Found issue: " + issues.size());
			removeDuplicateIssues(issues);
			m.put("issues", issues);
		}
		return m;
	}

	/**
	 * This method finds test cases and subtests by searching criteria. Criteria -
	 * test case suite, text filter, paged reading
	 */
	private Map findTestCasesAndSubtestsPaged(int startIndex, String projectKey, String[] suiteKeys, String filter,
			int pageSize) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().createdDate(SortOrder.ASC);

		// Both issue types sit in one sub()/endsub() group. JQL binds AND tighter than OR, so
		// without the group the project clause would apply to only one of the two types.
		queryBuilder.where().project().eq(projectKey).and().sub().issueType(SynapseUtil.getTestCaseIssueType().getId())
				.or().issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
		if (suiteKeys != null && suiteKeys.length > 0) {
			queryBuilder.where().and().customField(SynapseUtil.getTestSuiteField().getIdAsLong()).in(suiteKeys);
		}

		// Same wildcard rule as findTestCasesPaged: an all-alphanumeric-or-space filter gets a
		// trailing "*".
		log.debug("filter: " + filter);
		if (StringUtils.isNotBlank(filter)) {
			queryBuilder.where().and().sub().summary()
					.like(StringUtils.isAlphanumericSpace(filter) ? filter + "*" : filter).or().description()
					.like(StringUtils.isAlphanumericSpace(filter) ? filter + "*" : filter).endsub();
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		Map m = new HashMap();

		// Same ceiling page count as the public variant; 40 matches with pageSize 20 gives exactly
		// 2 pages because the remainder is 0.
		totalCount = searchService.searchCount(user, query);
		log.debug("totalCount: " + totalCount);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = sr.getIssues();
		// When the search returns a null list, "issues" is left out and the caller receives a map
		// holding only "pages".
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			removeDuplicateIssues(issues);
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * This method finds test cases and/or subtests by searching criteria: projects,
	 * versions, components, assignee, reporter, suites, text and issue type
	 * selector (paged version).
	 */
	public Map searchTestCasesWithFilters(List projects, List versions, List components, String assignee,
			String reporter, String suiteKeys[], String searchText, String issueTypeId, int startIndex, int pageSize)
			throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map result = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().createdDate(SortOrder.ASC);

		// Each optional criterion adds an AND clause only when it has a value. Versions and
		// components are copied into Long arrays, so their elements must be Long ids; any other
		// element type makes toArray throw ArrayStoreException.
		if (versions != null && !versions.isEmpty()) {
			queryBuilder.where().and().fixVersion((Long[]) versions.toArray(new Long[] {}));
		}
		if (components != null && !components.isEmpty()) {
			queryBuilder.where().and().component((Long[]) components.toArray(new Long[] {}));
		}
		if (StringUtils.isNotBlank(assignee)) {
			queryBuilder.where().and().assignee().eq().string(assignee);
		}
		if (StringUtils.isNotBlank(reporter)) {
			queryBuilder.where().and().reporter().eq().string(reporter);
		}
		// A null projects list adds no project restriction, so only the remaining criteria limit
		// the search.
		if (projects != null) {
			queryBuilder.where().and().project((Long[]) projects.toArray(new Long[] {}));
		}
		// filter by issue type
		if (StringUtils.isBlank(issueTypeId) || issueTypeId.equals("tc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
		} else if (issueTypeId.equals("subtc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
		} else if (issueTypeId.equals("tcsubtc")) {
			queryBuilder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
		}
		// Suite values are matched with in(...), so an issue in any one of the listed suites
		// qualifies.
		if (suiteKeys != null && suiteKeys.length > 0) {
			queryBuilder.where().and().customField(SynapseUtil.getTestSuiteField().getIdAsLong()).in(suiteKeys);
		}

		if (StringUtils.isNotBlank(searchText)) {
			boolean isAlphaNum = false;
			// Uses isAlphanumeric, which rejects spaces, unlike the isAlphanumericSpace check in
			// the other text filters. "abc" therefore searches summary and description for both
			// "abc" and "abc*", while "two words" searches only the plain text.
			if (StringUtils.isAlphanumeric(searchText)) {
				isAlphaNum = true;
			}
			// Opens a group holding summary OR description; the wildcard clauses below are ORed
			// into the same group before it is closed.
			queryBuilder.where().and().sub().summary().like(searchText).or().description().like(searchText);
			if (isAlphaNum) {
				queryBuilder.where().or().summary().like(searchText + "*").or().description().like(searchText + "*");
			}
			// Closes the group opened above on both paths, so the clauses after it stay outside
			// the text OR.
			queryBuilder.where().endsub();
		}

		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		// The count and the page run the same built query, so "pages" and "issues" describe one
		// result set.
		totalCount = searchService.searchCount(user, query);
		log.debug("totalCount: " + totalCount);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		result.put("pages", pages);

		SearchResults searchResults = null;
		// startIndex is a result offset here; the caller converts page numbers to offsets itself.
		searchResults = this.searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = searchResults.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			result.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return result;
	}

	/**
	 * This method finds test cases by filter.
	 */
	public Map getTestCasesFromFilter(long filterId, int startIndex, int pageSize, User user) throws SearchException {
		Map m = new HashMap();

		// FilterManager turns the saved filter id into a query for the given user. When that
		// yields null, the method returns an empty map with neither "pages" nor "issues".
		FilterManager fm = new FilterManager();
		Query query = fm.getQueryFromFilterById(filterId, user);
		if (query != null) {
			// The builder starts from the saved filter's own clauses and ANDs the test case type
			// on top, so the saved filter can only be narrowed, never widened.
			queryBuilder = JqlQueryBuilder.newBuilder(query);
			queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		} else {
			return m;
		}
		// The local query declared above shadows the field, so this method leaves the query field
		// unchanged while still updating queryBuilder and totalCount.
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		// Counts and searches run as the passed user, not the logged-in user used by most other
		// methods.
		totalCount = searchService.searchCount(user, query);
		log.debug("totalCount: " + totalCount);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * This method finds test cases by searching criteria, without pagination.
	 */
	public List findTestCasesUnpaged(List projects, List versions, List components, String assignee, String reporter,
			String[] suiteKeys, String searchText) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().createdDate(SortOrder.ASC);

		// Same optional version, component, assignee and reporter clauses as
		// searchTestCasesWithFilters.
		if (versions != null && !versions.isEmpty()) {
			queryBuilder.where().and().fixVersion((Long[]) versions.toArray(new Long[] {}));
		}
		if (components != null && !components.isEmpty()) {
			queryBuilder.where().and().component((Long[]) components.toArray(new Long[] {}));
		}
		if (StringUtils.isNotBlank(assignee)) {
			queryBuilder.where().and().assignee().eq().string(assignee);
		}
		if (StringUtils.isNotBlank(reporter)) {
			queryBuilder.where().and().reporter().eq().string(reporter);
		}
		// projects is converted without a null check, so a null list throws NullPointerException
		// here; an empty list still reaches the builder.
		queryBuilder.where().and().project((Long[]) projects.toArray(new Long[] {}));
		// Restricted to test cases only; there is no issue type selector in this variant.
		queryBuilder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
		if (suiteKeys != null && suiteKeys.length > 0) {
			queryBuilder.where().and().customField(SynapseUtil.getTestSuiteField().getIdAsLong()).in(suiteKeys);
		}

		// Same dual plain-and-wildcard text match as searchTestCasesWithFilters; the group opened
		// on the next line is closed after the optional wildcard clauses.
		if (StringUtils.isNotBlank(searchText)) {
			boolean isAlphaNum = false;
			if (StringUtils.isAlphanumeric(searchText)) {
				isAlphaNum = true;
			}
			queryBuilder.where().and().sub().summary().like(searchText).or().description().like(searchText);
			if (isAlphaNum) {
				queryBuilder.where().or().summary().like(searchText + "*").or().description().like(searchText + "*");
			}
			queryBuilder.where().endsub();

		}

		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		SearchResults sr = null;
		// The unlimited filter returns every match in one list; no separate count query runs, and
		// the logged total is simply the list size.
		sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		List<Issue> issues = sr.getIssues();
		log.debug("totalCount: " + (issues != null ? issues.size() : 0));
		return issues;
	}

	/**
	 * This method finds test cases by suite key.
	 */
	public List findTestCasesInSuite(String projectKey, String suiteId) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		// Stays null when no test case issue type is configured or projectKey is blank, so callers
		// can receive null rather than an empty list.
		List<Issue> issueList = null;
		IssueType testCaseIssueType = SynapseUtil.getTestCaseIssueType();
		if (testCaseIssueType != null && StringUtils.isNotBlank(projectKey)) {
			queryBuilder = JqlQueryBuilder.newBuilder();
			// Sorted by issue key rather than by created date.
			queryBuilder.orderBy().issueKey(SortOrder.ASC);
			queryBuilder.where().issueType().eq(testCaseIssueType.getId());
			queryBuilder.where().and().project().eq(projectKey);
			// The suite field must equal suiteId exactly, unlike the in(...) match used when
			// several suite keys are given elsewhere.
			queryBuilder.where().and().customField(SynapseUtil.getTestSuiteField().getIdAsLong()).eq(suiteId);
			query = queryBuilder.buildQuery();
			log.debug("Search query: " + query.toString());
			SearchResults sr = null;
			sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
			issueList = sr.getIssues();
		}
		return issueList;
	}

	/**
	 * This method finds root test cases.
	 */
	private Map getTestCasesRoot2(Project project, boolean withRequirement) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getTestCasesRoot()");
		log.debug("Input parameters:");
		log.debug("Project: " + ((project == null) ? ("is null") : ("is not null [key:" + project.getKey() + "]")));

		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(project.getKey());
		// When withRequirement is false, only test cases whose requirement field is empty are
		// kept.
		if (!withRequirement) {
			queryBuilder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).isEmpty();
		}
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		// A root test case is one whose parent-requirement field is empty.
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);

		SearchResults sr = null;
		// All root test cases are fetched in one unlimited list; the count stored in totalCount is
		// not put into the map.
		sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		log.debug(">> getTestCasesRoot()");
		return m;
	}

	/**
	 * This method finds root test cases(paged version).
	 */
	public Map getTestCasesRootPaged(Project project, int startIndex, int pageSize) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getTestCasesRoot()");
		log.debug("Input parameters:");
		log.debug("Project: " + ((project == null) ? ("is null") : ("is not null [key:" + project.getKey() + "]")));
		log.debug("Start index: " + startIndex);
		log.debug("Max count: " + pageSize);

		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		// Same root rule as getTestCasesRoot2, but with no requirement-field restriction and a
		// paged result.
		queryBuilder.where().project().eq(project.getKey());
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		// Ceiling page count: 5 roots with pageSize 2 gives 2 + 1 = 3 pages.
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		log.debug(">> getTestCasesRoot()");
		return m;
	}

	/**
	 * This method finds child test cases of an issue (paged version).
	 */
	public Map getChildTestCasesPaged(Issue issue, int startIndex, int pageSize) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		// Children are searched only in the parent issue's own project.
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		// A child is a test case whose parent-requirement field holds this issue's key.
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * This method finds child test cases.
	 */
	private Map getChildTestCases(Issue issue, boolean withRequirement) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		// There is no project clause here, so child test cases in any project match, unlike
		// getChildTestCasesPaged.
		queryBuilder.where().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		// withRequirement false drops children that carry a value in the requirement field.
		if (!withRequirement) {
			queryBuilder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).isEmpty();
		}
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);

		SearchResults sr = null;
		sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * This method finds child test cases and 1 level subtests.
	 */
	private Map getChildTestCasesAndSubtests(Issue issue, boolean withRequirement) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		if (!withRequirement) {
			queryBuilder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).isEmpty();
		}
		// Both child types sit in one grouped OR so the project and parent clauses apply to each
		// of them.
		queryBuilder.where().and().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
				.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		// The count is kept in totalCount only; the map receives just the unlimited issue list.
		totalCount = searchService.searchCount(user, query);

		SearchResults sr = null;
		sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * This method finds child test cases and 1 level subtests (paged version).
	 */
	private Map getChildTestCasesAndSubtestsPaged(Issue issue, int startIndex, int pageSize) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		// Same grouped type clause as the unpaged variant; results are paged by offset startIndex.
		queryBuilder.where().and().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
				.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * Lists the direct test case and subtest children of issue within its project, sorted by key,
	 * in one unlimited search; the count is only logged.
	 */
	private List getTestCasesAndSubtests2(Issue issue) throws SearchException {
		log.debug("<< getTestCasesAndSubtests()");
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		queryBuilder.where().and().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
				.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		log.debug("Found " + totalCount + "issues" + " for parent " + issue.getKey());

		SearchResults sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		List<Issue> tests = sr.getIssues();

		log.debug(">> getTestCasesAndSubtests()");
		return tests;
	}

	/**
	 * This method finds the child test cases of an issue.
	 */
	public List getTestCasesOfIssue(Issue issue, User user) throws SearchException {
		log.debug("<< getTestCases()");
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		// The project comes from the issue, so children stored in other projects are not returned.
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		log.debug("Found " + totalCount + "issues" + " for parent " + issue.getKey());

		// Runs as the passed user and returns all matches at once; the preceding count only feeds
		// the debug log.
		SearchResults sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		List<Issue> tests = sr.getIssues();
		log.debug(">> getTestCases()");
		return tests;
	}

	/**
	 * This method determines the presence of subtests and test cases in child
	 * elements, except the given issue key.
	 */
	public boolean isExistsChilds2(Issue issue, String excludeKey, String issueType) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< isExistsChilds()");
		log.debug("Input parameters:");
		log.debug("Issue : " + ((issue == null) ? ("is null")
				: ("is not null [issueKey:" + issue.getKey() + "]")));
		log.debug("Issue key: " + ((excludeKey == null) ? ("is null")
				: ("is not null [issueKey:" + excludeKey + "]")));

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		// Type selector as in searchTestCasesWithFilters: blank or "tc", "subtc", "tcsubtc"; any
		// other value adds no type clause, so any child issue type counts.
		if (StringUtils.isBlank(issueType) || issueType.equals("tc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
		} else if (issueType.equals("subtc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
		} else if (issueType.equals("tcsubtc")) {
			queryBuilder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
		}

		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		// A non-blank excludeKey drops that one issue from the check: if PRJ-5 is the only child
		// and excludeKey is PRJ-5, the result is false.
		if (StringUtils.isNotBlank(excludeKey)) {
			queryBuilder.where().and().issue().notEq(excludeKey);
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());
		log.debug(">> isExistsChilds()");
		// Existence is decided from the count alone; no issues are fetched.
		if (searchService.searchCount(user, query) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * This method determines the presence of subtests and test cases in child
	 * elements, except the given issue key. All checking is done by user.
	 */
	public boolean isExistsChildsByUser(Issue issue, String excludeKey, User user) throws SearchException {
		log.debug("<< isExistsChilds()");
		log.debug("Input parameters:");
		log.debug("Issue : " + ((issue == null) ? ("is null")
				: ("is not null [issueKey:" + issue.getKey() + "]")));
		log.debug("Issue key: " + ((excludeKey == null) ? ("is null")
				: ("is not null [issueKey:" + excludeKey + "]")));

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		// Always checks both test cases and subtests, unlike the selector in isExistsChilds2, and
		// runs as the passed user.
		queryBuilder.where().and().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
				.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();

		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		if (StringUtils.isNotBlank(excludeKey)) {
			queryBuilder.where().and().issue().notEq(excludeKey);
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		log.debug(">> isExistsChilds()");
		// Any count of one or more gives true; a count of zero gives false.
		if (searchService.searchCount(user, query) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * To search test cases that can be assigned as parent, including those
	 * associated with the requirement
	 */
	public Map getTestCasesRootByCFParent2(Project project, int startIndex, String parentKey, int pageSize)
			throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getTestCasesRootByCFParent()");
		log.debug("Input parameters:");
		log.debug("Project: " + ((project == null) ? ("is null") : ("is not null [key:" + project.getKey() + "]")));
		log.debug("Parent issue key: " + ((parentKey == null) ? ("is null") : ("is not null [issueKey:" + parentKey + "]")));
		log.debug("Start index: " + startIndex);
		log.debug("Max count: " + pageSize);
		Map m = new HashMap();
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(project.getKey());
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		// Candidates are root test cases, meaning those with an empty parent-requirement field.
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		// A non-blank parentKey keeps the issue with that key out of the candidate list.
		if (StringUtils.isNotBlank(parentKey)) {
			queryBuilder.where().and().issue().notEq(parentKey);
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());
		totalCount = searchService.searchCount(user, query);
		// Page count is computed after the exclusion, so an excluded root does not add a page.
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		List<Issue> issues = null;
		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		log.debug(">> getTestCasesRootByCFParent()");
		return m;
	}

	/**
	 * Get test cases for parent issue, with exclusion of the given issue key
	 */
	public Map getChildTestCasesExcluding(Issue issue, int startIndex, String excludeKey, int pageSize)
			throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map m = new HashMap();
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		// excludeKey removes one child from both the count and the page, keeping "pages"
		// consistent with "issues".
		if (StringUtils.isNotBlank(excludeKey)) {
			queryBuilder.where().and().issue().notEq(excludeKey);
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());
		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		List<Issue> issues = null;
		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * This method searches test cases by keys. Found issues are sorted by key,
	 * without pagination(unlimited).
	 */
	public List getTestCasesByKeys2(String[] keys) {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		List<Issue> tests = null;

		// Null or empty keys skip the search and return a new empty list.
		if (keys != null && keys.length != 0) {
			queryBuilder = JqlQueryBuilder.newBuilder();
			queryBuilder.orderBy().issueKey(SortOrder.ASC);
			queryBuilder.where().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
			// Matches the listed issue keys restricted to the test case type; there is no project
			// restriction.
			queryBuilder.where().and().issue(keys);

			try {
				query = queryBuilder.buildQuery();
				log.debug("Search query: " + query.toString());
				SearchResults sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
				tests = sr.getIssues();
			} catch (SearchException e) {
				log.error("Unable to find test cases by keys unlimited for query: "
								+ query, e);
			}
			return tests;
		}
		return new ArrayList<Issue>();
	}

	/**
	 * This method searches the test cases and subtests of a project by keys. Found
	 * issues are sorted by key, without pagination(unlimited).
	 */
	public List getTestCasesByKeys(Project project, String[] keys) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		// An empty list is returned without touching the builder when no keys are given.
		if (keys == null || keys.length == 0) {
			return new ArrayList<Issue>();
		}
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		// The project is matched by numeric id here, not by key, and both test cases and subtests
		// qualify.
		queryBuilder.where().project(project.getId());
		queryBuilder.where().and().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
				.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
		queryBuilder.where().and().issue(keys);
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());
		// Any SearchException propagates to the caller, unlike getTestCasesByKeys2 which catches
		// it.
		return searchService.search(user, query, PagerFilter.getUnlimitedFilter()).getIssues();
	}

	/**
	 * This method searches test cases by keys. Found issues are sorted by key,
	 * with pagination(paged version).
	 */
	public Map getTestCasesByKeysPaged(String[] keys, int startIndex, int pageSize) throws SearchException {
		log.debug("<< getTestCasesByKeys()");
		Map m = new HashMap();

		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("Input parameters:");
		log.debug("Start index: " + startIndex);
		log.debug("Max count: " + pageSize);

		List<Issue> tests = null;

		if (keys != null && keys.length != 0) {
			queryBuilder = JqlQueryBuilder.newBuilder();
			queryBuilder.orderBy().issueKey(SortOrder.ASC);
			queryBuilder.where().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
			queryBuilder.where().and().issue(keys);

			query = queryBuilder.buildQuery();
			log.debug("Search query: " + query.toString());
			// Counted into a local variable, so the totalCount field is not changed; the same
			// value is returned under "totalCount".
			long count = searchService.searchCount(user, query);
			int pages = (int) (count / pageSize);
			if ((count % pageSize) > 0) {
				pages++;
			}
			log.debug("pages: " + pages);
			m.put("pages", pages);
			m.put("totalCount", count);
			PagerFilter pf = new PagerFilter(startIndex, pageSize);
			// A negative pageSize replaces the page with an unlimited filter, so every match is
			// returned in one list.
			if (pageSize < 0) {
				pf = PagerFilter.getUnlimitedFilter();
			}
			SearchResults sr = searchService.search(user, query, pf);
			tests = sr.getIssues();

			if (tests != null) {
				log.debug("Found issues: " + tests.size());
				m.put("issues", tests);
			} else {
				log.debug("Not found issues");
			}
			log.debug(">> getTestCasesByKeys()");
		}
		// With null or empty keys the map comes back empty, without "pages", "totalCount" or
		// "issues".
		return m;
	}

	/**
	 * This method searches test cases and subtests by keys. Found issues can be
	 * sorted, without pagination.
	 */
	public List getSubtestsAndTestCasesByKeysSorted(String sortField, String sortOrder, String[] keys, User user)
			throws SearchException {
		List<Issue> tests = null;

		if (keys != null && keys.length != 0) {
			queryBuilder = JqlQueryBuilder.newBuilder();

			// Ordering comes from SynapseUtil.addSortBuilder with the given field and direction,
			// instead of the fixed key order used by the other key lookups.
			SynapseUtil.addSortBuilder(queryBuilder, sortField, sortOrder);

			queryBuilder.where().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
			queryBuilder.where().and().issue(keys);

			query = queryBuilder.buildQuery();
			log.debug("Search query: " + query.toString());
			// The count is only logged; the returned list comes from the unlimited search that
			// follows.
			long count = searchService.searchCount(user, query);
			log.debug("Found " + count + " issues");
			SearchResults sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
			tests = sr.getIssues();
			return tests;
		}
		return new ArrayList<Issue>();
	}

	/**
	 * This method searches test cases and subtests by keys. Found issues are
	 * sorted by key, with pagination.
	 */
	public Map getTestCasesAndSubtestsByKeysPaged(String keys[], int startIndex, int pageSize) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map m = new HashMap();
		log.debug("Input parameters:");
		log.debug("Start index: " + startIndex);
		log.debug("Max count: " + pageSize);

		List<Issue> tests = null;

		if (keys != null && keys.length != 0) {
			queryBuilder = JqlQueryBuilder.newBuilder();
			queryBuilder.orderBy().issueKey(SortOrder.ASC);
			// Both issue types are grouped before the key clause is ANDed, so the key list applies
			// to each type.
			queryBuilder.where().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
			queryBuilder.where().and().issue(keys);

			query = queryBuilder.buildQuery();
			log.debug("Search query: " + query.toString());
			long count = searchService.searchCount(user, query);
			int pages = (int) (count / pageSize);
			if ((count % pageSize) > 0) {
				pages++;
			}
			log.debug("pages: " + pages);
			m.put("pages", pages);
			m.put("totalCount", count);
			// As in getTestCasesByKeysPaged, startIndex is an offset and a negative pageSize
			// returns all matches.
			PagerFilter pf = new PagerFilter(startIndex, pageSize);
			if (pageSize < 0) {
				pf = PagerFilter.getUnlimitedFilter();
			}
			SearchResults sr = searchService.search(user, query, pf);
			tests = sr.getIssues();

			log.debug("Query: " + query.toString());
			if (tests != null) {
				log.debug("Found issues: " + tests.size());
				m.put("issues", tests);
			} else {
				log.debug("Not found issues");
			}
		}
		return m;
	}

	/**
	 * This method searches test cases and subtests by keys and filter parameters.
	 * Found issues are sorted by key, with pagination(paged version).
	 */
	public Map searchTestCasesAndSubtestsByKeysFiltered(String keys[], int startIndex, int pageSize, String assignee,
			String state) {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map<String, Object> m = new HashMap<String, Object>();
		log.debug("Input parameters:");
		log.debug("Start index: " + startIndex);
		log.debug("Max count: " + pageSize);

		List<Issue> issues = null;

		if (keys != null && keys.length != 0) {
			queryBuilder = JqlQueryBuilder.newBuilder();
			queryBuilder.orderBy().issueKey(SortOrder.ASC);
			queryBuilder.where().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
			queryBuilder.where().and().issue(keys);

			// "-1" means no selection for both assignee and state; a real assignee value is
			// matched through assigneeUser.
			if (StringUtils.isNotBlank(assignee) && !assignee.equals("-1")) {
				queryBuilder.where().and().assigneeUser(assignee);
			}
			if (StringUtils.isNotBlank(state) && !state.equals("-1")) {
				// "In Progress" is compared ignoring case and also matches test cases whose state
				// field is empty, so unset states count as in progress.
				if (state.equalsIgnoreCase("In Progress")) {
					queryBuilder.where().and().sub().customField(SynapseUtil.getTestCaseStateField().getIdAsLong())
							.eq(state).or().customField(SynapseUtil.getTestCaseStateField().getIdAsLong()).isEmpty()
							.endsub();
				} else if (state.equalsIgnoreCase("Can't Test")) {
					// "Can't Test" matches both the plain value and its HTML-escaped form
					// "Can&#39;t Test", so stored values in either spelling are found.
					queryBuilder.where().and().sub().customField(SynapseUtil.getTestCaseStateField().getIdAsLong())
							.eq(state).or()
							.customField(SynapseUtil.getTestCaseStateField().getIdAsLong()).eq("Can&#39;t Test")
							.endsub();
				} else {
					// Any other state is matched by exact equality on the state field.
					queryBuilder.where().and().customField(SynapseUtil.getTestCaseStateField().getIdAsLong()).eq(state);
				}
			}
			// SearchException from both the count and the search is caught here, so the method
			// never throws it.
			try {
				query = queryBuilder.buildQuery();
				log.debug("Search query: " + query.toString());

				long count = searchService.searchCount(user, query);
				int pages = (int) (count / pageSize);
				if ((count % pageSize) > 0) {
					pages++;
				}
				log.debug("pages: " + pages);
				m.put("pages", pages);
				m.put("totalCount", count);

				PagerFilter pf = new PagerFilter(startIndex, pageSize);
				if (pageSize < 0) {
					pf = PagerFilter.getUnlimitedFilter();
				}
				SearchResults sr = searchService.search(user, query, pf);
				issues = sr.getIssues();
				if (issues != null) {
					log.debug("Found issues: " + issues.size());
					m.put("issues", issues);
				} else {
					log.debug("Not found issues");
				}
				// Three outcomes: a filled map on success, an empty map for null or empty keys,
				// and null after a logged search failure.
				return m;
			} catch (SearchException e) {
				log.error("Unable to find test cases and subtests by keys for query: " + query, e);
			}
		} else {
			return m;
		}
		return null;
	}

	/**
	 * This method searches test cases and subtests by keys and filter parameters.
	 * Found issues are sorted by the given field, with pagination by page number.
	 */
	public Map searchTestCasesAndSubtestsByKeysSorted(String keys[], int startIndex, int pageSize, String sortField,
			String sortOrder, String assignee, String state) {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map<String, Object> m = new HashMap<String, Object>();
		log.debug("Input parameters:");
		log.debug("Start index: " + startIndex);
		log.debug("Max count: " + pageSize);

		List<Issue> issues = null;

		if (keys != null && keys.length != 0) {
			queryBuilder = JqlQueryBuilder.newBuilder();
			// Sorting follows the given field and order rather than the key order used by the
			// filtered variant.
			SynapseUtil.addSortBuilder(queryBuilder, sortField, sortOrder);
			queryBuilder.where().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
			queryBuilder.where().and().issue(keys);

			if (StringUtils.isNotBlank(assignee) && !assignee.equals("-1")) {
				queryBuilder.where().and().assigneeUser(assignee);
			}
			if (StringUtils.isNotBlank(state) && !state.equals("-1")) {
				if (state.equalsIgnoreCase("In Progress")) {
					queryBuilder.where().and().sub().customField(SynapseUtil.getTestCaseStateField().getIdAsLong())
							.eq(state).or().customField(SynapseUtil.getTestCaseStateField().getIdAsLong()).isEmpty()
							.endsub();
				} else if (state.equalsIgnoreCase("Can't Test")) {
					// Matches both spellings of the "Can't Test" value, the plain one and the one
					// with the apostrophe written as an HTML entity.
					queryBuilder.where().and().sub().customField(SynapseUtil.getTestCaseStateField().getIdAsLong())
							.eq(state).or()
							.customField(SynapseUtil.getTestCaseStateField().getIdAsLong()).eq("Can&#39;t Test")
							.endsub();
				} else {
					queryBuilder.where().and().customField(SynapseUtil.getTestCaseStateField().getIdAsLong()).eq(state);
				}
			}
			try {
				query = queryBuilder.buildQuery();
				log.debug("Search query: " + query.toString());

				long count = searchService.searchCount(user, query);
				int pages = (int) (count / pageSize);
				if ((count % pageSize) > 0) {
					pages++;
				}
				log.debug("pages: " + pages);
				m.put("pages", pages);
				m.put("totalCount", count);

				// startIndex is a page number here and is turned into an offset: page 2 with
				// pageSize 20 starts at result 40.
				PagerFilter pf = new PagerFilter(startIndex * pageSize, pageSize);
				if (pageSize < 0) {
					pf = PagerFilter.getUnlimitedFilter();
				}
				SearchResults sr = searchService.search(user, query, pf);
				issues = sr.getIssues();
				if (issues != null) {
					log.debug("Found issues: " + issues.size());
					m.put("issues", issues);
				} else {
					log.debug("Not found issues");
				}
				return m;
			} catch (SearchException e) {
				log.error("Unable to find test cases and subtests by keys for query: " + query, e);
			}
		} else {
			return m;
		}
		// Null is returned only when the search failed; no keys yields an empty map instead.
		return null;
	}

	/**
	 * This method counts issues with custom field parameter.
	 */
	public long countTestCasesByField(String keys[], CustomField cfField, String value) {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		if (keys != null && keys.length != 0) {
			queryBuilder = JqlQueryBuilder.newBuilder();
			queryBuilder.where().and().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
			queryBuilder.where().and().issue(keys);
			// Counts issues among the given keys whose cfField value equals value exactly; both
			// test cases and subtests qualify.
			queryBuilder.where().and().customField(cfField.getIdAsLong()).eq(value);

			try {
				query = queryBuilder.buildQuery();
				log.debug("Search query: " + query.toString());
				return searchService.searchCount(user, query);
			} catch (SearchException e) {
				log.error("Unable to count test cases and subtests by keys for query: " + query, e);
			}
		}
		// -1 is returned both when keys is null or empty and when the count fails, so it stays
		// distinct from a real count of 0.
		return -1;
	}

	/**
	 * Walks the list by the first occurrence of each issue; the list itself is
	 * left unchanged.
	 */
	public void removeDuplicateIssues(List<Issue> issues) {
		if (issues != null && !issues.isEmpty()) {

			int index = 0;
			while (index != issues.size() - 1) {
				// indexOf returns the first equal position, which is never greater than index, so
				// index grows by one each pass until it reaches the last position; a one-element
				// list never enters the loop.
				index = Math.max(index, issues.indexOf(issues.get(index))) + 1;
			}

		}
	}

	/**
	 * This method sorts issues by comparator
	 */
	public static void sortIssues(List<Issue> issues, final String sortOrder) {
		// Sorts the given list in place with IssueComparators.comparator; the list must therefore
		// be modifiable.
		Collections.sort(issues, IssueComparators.comparator);
		// Only "desc", in any letter case, reverses the sorted list; null or any other value
		// leaves it in ascending order.
		if ("desc".equalsIgnoreCase(sortOrder)) {
			Collections.reverse(issues);
		}
	}

	/**
	 * Returns a 1-based position: an issue at index 0 gives 1, and an absent issue gives -1 + 1 =
	 * 0.
	 */
	private static int findIssueIndex(Issue issue, List<Issue> issues) {
		return issues.indexOf(issue) + 1;
	}

	/**
	 * This method builds bread crumbs for issue.
	 */
	public List buildIssueBreadcrumbs(List<String> parentsList, String startKey) {
		List<String> tmpList = null;
		for (String e : parentsList) {
			// Collection stops at the first entry equal to startKey, which is itself dropped
			// together with everything after it; a blank startKey keeps all entries. For [C, B, A]
			// with startKey "A", the kept list is [C, B].
			if (StringUtils.isNotBlank(startKey) && e.equals(startKey)) {
				break;
			}
			// The list is created lazily, so it stays null when parentsList is empty or starts
			// with startKey, and the method then returns an empty list.
			if (tmpList == null) {
				tmpList = new ArrayList<String>();
			}

			tmpList.add(e);
		}

		List<Map<String, Object>> linesMap = new ArrayList<Map<String, Object>>();
		if (tmpList != null) {
			// Reversal puts the kept entries in the opposite order: [C, B] becomes [B, C].
			Collections.reverse(tmpList);
			Map<String, Object> lineMap = null;
			MutableIssue parentIssue = null;
			for (String e : tmpList) {
				lineMap = new HashMap<String, Object>();
				// Each key is loaded through the issue manager to read its summary, type, color,
				// state and depth.
				parentIssue = JiraComponentCache.getIssueManager2().getIssueObject(e);
				lineMap.put("key", e);
				lineMap.put("summary", parentIssue.getSummary());
				lineMap.put("issuetypeid", parentIssue.getIssueTypeObject().getId());
				lineMap.put("issuetypename", parentIssue.getIssueTypeObject().getName());
				lineMap.put("issuetypecolor", DashboardConfig.getIssueTypeColor(parentIssue.getIssueTypeObject().getId()));
				lineMap.put("state", SynapseUtil.getTestCaseStateForIssue(parentIssue));

				lineMap.put("colorKey", synapseUtil.getClassColorByIssue(parentIssue));
				// "level" is the size of the issue's parent list from SynapseUtil, so a root issue
				// with no parents gets 0.
				lineMap.put("level", synapseUtil.getParentList(parentIssue).size());
				// Compares references with the list's last element, so every row except the last
				// gets a "/" separator: for three rows, the first two carry "split".
				if (tmpList.get(tmpList.size() - 1) != e) {
				    lineMap.put("split", "/");
				}
				linesMap.add(lineMap);
			}
		}

		return linesMap;
	}

	/**
	 * This method finds root test cases by searching criteria in specific projects.
	 * Criteria - test case suite, text filter, paged reading
	 */
	public Map searchTestCasesByProjectsFiltered(List projects, List versions, List components, String assignee,
			String reporter, String searchText, int startIndex, int pageSize, String[] suiteKeys)
			throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map result = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		// Unlike the other multi-criteria searches, results here are ordered by issue key.
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		if (versions != null && !versions.isEmpty()) {
			queryBuilder.where().and().fixVersion((Long[]) versions.toArray(new Long[] {}));
		}
		if (components != null && !components.isEmpty()) {
			queryBuilder.where().and().component((Long[]) components.toArray(new Long[] {}));
		}
		if (StringUtils.isNotBlank(assignee)) {
			queryBuilder.where().and().assignee().eq().string(assignee);
		}
		if (StringUtils.isNotBlank(reporter)) {
			queryBuilder.where().and().reporter().eq().string(reporter);
		}
		if (suiteKeys != null && suiteKeys.length > 0) {
			queryBuilder.where().and().customField(SynapseUtil.getTestSuiteField().getIdAsLong()).in(suiteKeys);
		}

		// Opens one group that ORs a (project AND test case type) pair per project: ids 10 and 20
		// give ((project = 10 AND type = tc) OR (project = 20 AND type = tc)).
		queryBuilder.where().and().sub();
		for (int i = 0; i < projects.size(); i++) {
			queryBuilder.where().sub().project().eq((Long) projects.get(i)).and()
					.issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() }).endsub();
			// "or" is added between pairs but not after the last one, so the group never ends with
			// a dangling operator.
			if (i != projects.size() - 1) {
				queryBuilder.where().or();
			}
		}
		// Closes the outer group, so the suite and text clauses apply to every project pair.
		queryBuilder.where().endsub();
		// Only root test cases are returned: the parent-requirement field must be empty.
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		if (StringUtils.isNotBlank(searchText)) {
			// Text uses the trailing-wildcard rule for letters, digits and spaces, not the dual
			// plain-and-wildcard match of searchTestCasesWithFilters.
			queryBuilder.where().and().sub().summary()
					.like(StringUtils.isAlphanumericSpace(searchText) ? searchText + "*" : searchText).or()
					.description().like(StringUtils.isAlphanumericSpace(searchText) ? searchText + "*" : searchText)
					.endsub();
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());
		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		result.put("pages", pages);
		SearchResults searchResults = null;
		searchResults = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = searchResults.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			result.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return result;
	}

	/**
	 * This method finds root test cases by searching filter(test hierarchy).
	 */
	public Map getTestCasesRootFromFilter(long filterId, int startIndex, int pageSize, User user)
			throws SearchException {
		Map m = new HashMap();

		FilterManager fm = new FilterManager();
		Query query = fm.getQueryFromFilterById(filterId, user);
		if (query != null) {
			// Narrows the saved filter to root test cases: the test case type plus an empty
			// parent-requirement field.
			queryBuilder = JqlQueryBuilder.newBuilder(query);
			queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		} else {
			return m;
		}
		// Assigns to the local query that shadows the field, so the query field is left unchanged.
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * This method finds test cases by searching parameters for issue.
	 */
	public Map getTestCasesForIssueFiltered(Issue issue, List versions, List components, String assignee,
			String reporter, String searchText, int startIndex, int pageSize, String[] suiteKeys)
			throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Map result = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		// Scoped to the parent issue's project; the children are selected by the
		// parent-requirement clause below.
		queryBuilder.where().project().eq(issue.getProjectObject().getKey());
		if (versions != null && !versions.isEmpty()) {
			queryBuilder.where().and().fixVersion((Long[]) versions.toArray(new Long[] {}));
		}
		if (components != null && !components.isEmpty()) {
			queryBuilder.where().and().component((Long[]) components.toArray(new Long[] {}));
		}
		if (StringUtils.isNotBlank(assignee)) {
			queryBuilder.where().and().assignee().eq().string(assignee);
		}
		if (StringUtils.isNotBlank(reporter)) {
			queryBuilder.where().and().reporter().eq().string(reporter);
		}
		if (suiteKeys != null && suiteKeys.length > 0) {
			queryBuilder.where().and().customField(SynapseUtil.getTestSuiteField().getIdAsLong()).in(suiteKeys);
		}
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		// Only children whose parent-requirement field equals the issue's key are kept.
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		// Same plain-plus-wildcard text group as searchTestCasesWithFilters, closed after the
		// optional wildcard clauses.
		if (StringUtils.isNotBlank(searchText)) {
			boolean isAlphaNum = false;
			if (StringUtils.isAlphanumeric(searchText)) {
				isAlphaNum = true;
			}
			queryBuilder.where().and().sub().summary().like(searchText).or().description().like(searchText);
			if (isAlphaNum) {
				queryBuilder.where().or().summary().like(searchText + "*").or().description().like(searchText + "*");
			}
			queryBuilder.where().endsub();
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());
		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		result.put("pages", pages);
		SearchResults searchResults = null;
		searchResults = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = searchResults.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			result.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return result;
	}

	/**
	 * This method finds test cases by filter and issue.
	 */
	public Map getChildTestCasesFromFilter(long filterId, Issue issue, int startIndex, int pageSize, User user)
			throws SearchException {
		Map m = new HashMap();

		FilterManager fm = new FilterManager();
		Query query = fm.getQueryFromFilterById(filterId, user);
		if (query != null) {
			queryBuilder = JqlQueryBuilder.newBuilder(query);
			// Narrows the saved filter to test cases whose parent-requirement field holds this
			// issue's key.
			queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		} else {
			return m;
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		int pages = (int) (totalCount / pageSize);
		if ((totalCount % pageSize) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		m.put("pages", pages);

		SearchResults sr = null;
		sr = searchService.search(user, query, new PagerFilter(startIndex, pageSize));
		List<Issue> issues = sr.getIssues();
		if (issues != null) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		return m;
	}

	/**
	 * This method counts the test cases of a version with the given state.
	 */
	public Long getCountTestCaseByState(Version version, String state) throws SearchException {
		log.debug("<< getCountTestCaseByState()");
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		// Counts test cases in the version's project with that fix version and an exact state
		// value.
		queryBuilder.where().project().eq(version.getProjectObject().getKey());
		queryBuilder.where().and().fixVersion(version.getId());
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		queryBuilder.where().and().customField(SynapseUtil.getTestCaseStateField().getIdAsLong()).eq(state);
		log.debug(">> getCountTestCaseByState()");
		// Built and counted in one step, so neither the query field nor totalCount is updated by
		// this method.
		return searchService.searchCount(user, queryBuilder.buildQuery());
	}

	/**
	 * This method is intended to determine the number of results for filter and one
	 * line of data of test cases.
	 */
	private Map getTestCasesSummary(Project project, String parentKey, int startIndex, User user)
			throws SearchException {
		log.debug("<< getTestCases()");
		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.where().project(new String[] { project.getKey() });
		// The first count covers every test case in the project, subtests excluded, and is stored
		// as "totalCountIssue".
		queryBuilder.where().and().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() });
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		// Both count keys are put only when the count is positive, so callers must treat a missing
		// key as zero.
		if (totalCount > 0) {
			m.put("totalCountIssue", totalCount);
		}

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project(new String[] { project.getKey() });
		queryBuilder.where().and().sub().issueType(SynapseUtil.getTestCaseIssueType().getId()).or()
				.issueType(SynapseUtil.getSubtestIssueType().getId()).endsub();
		// A blank parentKey selects root items with an empty parent-requirement field; otherwise
		// only children of parentKey are selected.
		if (StringUtils.isBlank(parentKey)) {
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		} else {
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentKey);
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			m.put("totalCount", totalCount);
		}

		List<Issue> issues = null;
		// The page size is defaultValue (1), so this fetches the single item at offset startIndex.
		SearchResults sr = searchService.search(user, query, new PagerFilter(startIndex, defaultValue));
		issues = sr.getIssues();

		if (issues != null && !issues.isEmpty()) {
			log.debug("Found issues: " + issues.size());
			List<Map<String, Object>> lineDataMapList = new ArrayList<Map<String, Object>>();
			Map<String, Object> lineDataMap = null;
			for (Issue i : issues) {
				lineDataMap = new HashMap<String, Object>();
				lineDataMap.put("key", i.getKey());
				lineDataMap.put("summary", i.getSummary());
				// isExistsChildsByUser replaces the queryBuilder, query and totalCount fields.
				// This method has already finished its own searches, so the overwrite does not
				// change its result.
				lineDataMap.put("isExistsChilds", isExistsChildsByUser(i, null, user));
				// "level" is the number of ancestors SynapseUtil finds for the issue.
				lineDataMap.put("level", synapseUtil.getParentList(i).size());
				lineDataMap.put("state", SynapseUtil.getTestCaseStateForIssue(i));
				lineDataMapList.add(lineDataMap);
			}
			m.put("issues", lineDataMapList);
		} else {
			log.debug("Not found issues");
		}
		log.debug(">> getTestCases()");
		return m;
	}

	/**
	 * This method is intended to determine the number for child issues.
	 */
	public Map getTestCasesWithTypeFilter(Project project, String parentKey, String issueType, int startIndex, User user)
			throws SearchException {
		log.debug("<< getTestCases()");
		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.where().project(new String[] { project.getKey() });
		// The first count uses only the project and the type selector; an unknown selector value
		// adds no type clause.
		if (StringUtils.isBlank(issueType) || issueType.equals("tc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
		} else if (issueType.equals("subtc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
		} else if (issueType.equals("tcsubtc")) {
			queryBuilder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			m.put("totalCountIssue", totalCount);
		}

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project(new String[] { project.getKey() });
		if (StringUtils.isBlank(issueType) || issueType.equals("tc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
		} else if (issueType.equals("subtc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
		} else if (issueType.equals("tcsubtc")) {
			queryBuilder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
		}
		// The second query adds the parent rule: blank parentKey means roots, otherwise direct
		// children of parentKey.
		if (StringUtils.isBlank(parentKey)) {
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).isEmpty();
		} else {
			queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentKey);
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			m.put("totalCount", totalCount);
		}

		List<Issue> issues = null;
		// One issue is fetched at offset startIndex and stored as-is, unlike getTestCasesSummary,
		// which converts it to a row map.
		SearchResults sr = searchService.search(user, query, new PagerFilter(startIndex, defaultValue));
		issues = sr.getIssues();

		if (issues != null && !issues.isEmpty()) {
			log.debug("Found issue: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issues");
		}
		log.debug(m.toString());
		log.debug(">> getTestCases()");
		return m;
	}

	/**
	 * This method is intended to search for all rows of test cases(paged version).
	 */
	public Map getTestCasesLine2(Project project, int startIndex, boolean withRequirement, String issueType, User user)
			throws SearchException {
		log.debug("<< getTestCasesLine()");
		Map m = new HashMap();

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.where().project(new String[] { project.getKey() });
		if (StringUtils.isBlank(issueType) || issueType.equals("tc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
		} else if (issueType.equals("subtc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
		} else if (issueType.equals("tcsubtc")) {
			queryBuilder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
		}
		// withRequirement false keeps only items whose requirement field is empty, in both
		// queries.
		if (!withRequirement) {
			queryBuilder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).isEmpty();
		}
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			m.put("totalCountIssue", totalCount);
		}

		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project(new String[] { project.getKey() });
		if (StringUtils.isBlank(issueType) || issueType.equals("tc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getTestCaseIssueType().getId());
		} else if (issueType.equals("subtc")) {
			queryBuilder.where().and().issueType().eq(SynapseUtil.getSubtestIssueType().getId());
		} else if (issueType.equals("tcsubtc")) {
			queryBuilder.where().and().sub().issueType().eq(SynapseUtil.getTestCaseIssueType().getId()).or()
					.issueType().eq(SynapseUtil.getSubtestIssueType().getId()).endsub();
		}
		if (!withRequirement) {
			queryBuilder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).isEmpty();
		}
		// This query repeats the first one's clauses and only adds key ordering, so "totalCount"
		// and "totalCountIssue" hold the same value.
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		totalCount = searchService.searchCount(user, query);
		if (totalCount > 0) {
			m.put("totalCount", totalCount);
		}

		List<Issue> issues = null;
		// Fetches the single row at offset startIndex from the key-ordered results.
		SearchResults sr = searchService.search(user, query, new PagerFilter(startIndex, defaultValue));
		issues = sr.getIssues();

		if (issues != null && !issues.isEmpty()) {
			log.debug("Found issues: " + issues.size());
			m.put("issues", issues);
		} else {
			log.debug("Not found issue");
		}
		log.debug(">> getTestCasesLine()");
		return m;
	}

	/**
	 * This method determines whether more than one issue refers to the subtest
	 * through the test case field. If so, returns true
	 */
	public boolean isSubtestAssignedToMultipleIssues(Issue issue, User user) {
		queryBuilder = JqlQueryBuilder.newBuilder();

		Project project = issue.getProjectObject();
		// The project clause is added only when the issue has a project.
		if (project != null) {
			queryBuilder.where().project(new String[] { project.getKey() });
		}

		// Counts issues whose test case field equals this issue's key.
		queryBuilder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).eq(issue.getKey());
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());

		try {
			totalCount = searchService.searchCount(user, query);
		} catch (SearchException e) {
			log.error("Error defining is subtest " + issue.getKey() + " assigned to issues" + e.getMessage(), e);
		}
		log.debug("total number of issues assigning subtest: " + totalCount);

		// Returns true only for two or more referencing issues; a single reference gives false.
		if (totalCount > 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method finds subtests for test case.
	 */
	public List getSubtests2(Issue issue, User user) throws SearchException {
		log.debug("<< getSubtests()");
		queryBuilder = JqlQueryBuilder.newBuilder();
		// Subtests whose parent-requirement field equals the issue's key, from any project,
		// returned in one unlimited list.
		queryBuilder.where().issueType(new String[] { SynapseUtil.getSubtestIssueType().getId() });
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(issue.getKey());
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());
		SearchResults sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		List<Issue> subtests = sr.getIssues();
		log.debug("search result " + subtests.size());
		log.debug(">> getSubtests()");
		return subtests;
	}

	/**
	 * This method finds subtests for test case and requirement.
	 */
	public List getSubtestsByReqTC2(String parentKey, String requirementKey, User user) throws SearchException {
		log.debug("<< getSubtestsByReqTC()");
		queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.where().issueType(new String[] { SynapseUtil.getSubtestIssueType().getId() });
		queryBuilder.where().and().customField(SynapseUtil.getParentRequirementField().getIdAsLong()).eq(parentKey);
		// Both parentKey and requirementKey must match exactly; there is no project restriction.
		queryBuilder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).eq(requirementKey);
		query = queryBuilder.buildQuery();
		log.debug("Search query: " + query.toString());
		SearchResults sr = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		List<Issue> subtests = sr.getIssues();
		log.debug("search result " + subtests.size());
		log.debug(">> getSubtestsByReqTC()");
		return subtests;
	}

	/**
	 * This method will bring test cases for issue(paged version). Can be
	 * restricted to subtests only.
	 */
	public Map getTestCasesByRequirement(String sortField, String sortOrder, Issue issue, User user, int pageNumber, boolean subtestsOnly) {
		Map m = new HashMap();
		List<String> errors = new ArrayList<String>();
		List<Issue> issues = null;
		// This local Long shadows the totalCount field, so the field is not changed here.
		Long totalCount = null;

		queryBuilder = JqlQueryBuilder.newBuilder();
		SynapseUtil.addSortBuilder(queryBuilder, sortField, sortOrder);
		// Selects issues whose requirement field contains this issue's key.
		queryBuilder.where().customField(SynapseUtil.getRequirementField().getIdAsLong()).in(new String[] { issue.getKey() });
		// subtestsOnly limits the results to subtests; otherwise test cases and subtests are
		// matched in one grouped OR.
		if (subtestsOnly) {
			queryBuilder.where().and().issueType(new String[] { SynapseUtil.getSubtestIssueType().getId() });
		} else {
			queryBuilder.where().and().sub().issueType(new String[] { SynapseUtil.getTestCaseIssueType().getId() })
					.or().issueType(new String[] { SynapseUtil.getSubtestIssueType().getId() }).endsub();
		}
		query = queryBuilder.buildQuery();
		log.debug("Query" + query);
		try {
			totalCount = JiraComponentCache.getSearchService2().searchCount(user, query);
		} catch (SearchException e) {
			log.error("error searching: ", e);
			// Search failures are not thrown but collected as messages in the "errors" list of the
			// returned map.
			errors.add(e.getMessage());
		}
		log.debug("totalCount: " + totalCount);
		// Page size is the dashboard panel limit from DashboardConfig: 25 matches with a limit of
		// 10 gives 2 + 1 = 3 pages.
		int pages = (int) (totalCount / DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
		if ((totalCount % DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")) > 0) {
			pages++;
		}
		log.debug("pages: " + pages);
		// "pages" is put only when there is more than one page, so its absence means a single
		// page.
		if (pages > 1) {
			m.put("pages", pages);
		}
		try {
			// pageNumber is turned into an offset with the panel limit: page 2 with a limit of 10
			// starts at result 20.
			issues = JiraComponentCache.getSearchService2()
					.search(user, query, new PagerFilter(pageNumber * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"),
							DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")))
					.getIssues();
		} catch (SearchException e) {
			log.error(e);
			errors.add(e.getMessage());
		}
		removeDuplicateIssues(issues);
		// "issues" and "errors" are always present in the map, even when a search failed.
		m.put("issues", issues);
		m.put("errors", errors);
		return m;
	}

}
