/*
 * Finds bug issues tied to requirements and test cases through Jira searches. Each method builds a
 * JQL query with JqlQueryBuilder that limits issue types to the project's bug types from
 * SynapseUtil and matches the requirement or test case custom field against issue keys, sorted by
 * issue key ascending unless told otherwise. Searches run as the logged-in user. Search failures
 * are logged and turn into a null result or a partly filled map rather than an exception. The
 * paged methods return a map with "issues", and "pages" only when more than one page exists.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BugService {

	private static final Log log = JiraComponentCache.getLogger(BugService.class);
        
	/**
	 * Returns the bugs whose requirement field equals reqKey and whose test case field equals
	 * testCaseKey, unpaged. It returns null when either key is blank or the search fails. The bug
	 * types come from the requirement issue's project, so reqKey must name an existing issue.
	 */
	public List getBugByReqTC(String reqKey, String testCaseKey) {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		if (StringUtils.isBlank(reqKey) || StringUtils.isBlank(testCaseKey))
			return null;
		IssueManager im = JiraComponentCache.getIssueManager2();
		MutableIssue issue = im.getIssueObject(reqKey);
		Project project = issue.getProjectObject();
		JqlQueryBuilder b = JqlQueryBuilder.newBuilder();
		b.orderBy().issueKey(SortOrder.ASC);

		// The three conditions are joined with and in one chain, so a bug must match all of them.
		b.where().issueType((String[]) SynapseUtil.getBugIssueTypeIds(project).toArray(new String[0])).and()
				.customField(SynapseUtil.getRequirementField().getIdAsLong())
				.eq(reqKey).and().customField(SynapseUtil.getTestCaseField().getIdAsLong())
				.eq(testCaseKey);

		SearchProvider searchProvider = JiraComponentCache.getSearchProvider2();
		List issues = null;
		try {
			issues = searchProvider.search(b.buildQuery(), user,
					PagerFilter.getUnlimitedFilter()).getIssues();
		} catch (SearchException e) {
			log.error(e);
		}
		return issues;
	}
	
	/**
	 * Chooses the link field from the type of the given issue: the requirement field for
	 * requirements, the test case field for test cases and subtests. Any other type returns null,
	 * as does a blank key. start is an offset into the results and length the page size, which
	 * must be positive.
	 */
	public Map getBugByIssueKey(String issueKey, int start, int length){
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getBugByIssueKey()");
		log.debug("Input parameters:");
		log.debug("Issue key: "+ (StringUtils.isBlank(issueKey) ? "is null" : "is not null [" + issueKey + "]"));
		
                if(StringUtils.isBlank(issueKey)) 
                    return null;
		
                

		IssueManager im = JiraComponentCache.getIssueManager2();
		// The key must name an existing issue, since its type is read on the next lines.
		MutableIssue issue = im.getIssueObject(issueKey);
		
                CustomField cf = null;
		if(SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())) {
                    cf = SynapseUtil.getRequirementField();
                } else if (SynapseUtil.isTestCase(issue.getIssueTypeObject().getId()) || 
                            SynapseUtil.isSubtest(issue.getIssueTypeObject().getId()) ) {
                    cf = SynapseUtil.getTestCaseField();
		} else {
                    return null;
                }
		
                Map rMap = new HashMap();
                List list = null;
		JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		
		queryBuilder.where().issueType((String[]) SynapseUtil.getBugIssueTypeIds(issue.getProjectObject()).toArray(new String[0]))
                                    .and().customField(cf.getIdAsLong()).eq(issue.getKey());
		
		SearchService searchService = JiraComponentCache.getSearchService2();
		Query q = queryBuilder.buildQuery();
		log.debug("Search query: " + q.toString());
		try {
		long count = searchService.searchCount(user, q);
		
		// The page count is the ceiling of count / length: 25 bugs with length 10 give 2, plus 1
		// for the remainder, so 3 pages.
		int total = (int) (count / length);
		if(count % length > 0){
			total++;
		}
		// "pages" is added only above one page, so a missing entry means a single page.
		if(total > 1){
			rMap.put("pages", total);
		}
		// Fetches length results starting at offset start; they are added under "issues" only when
		// the result list is not null.
		if( (list = searchService.search(user, q,  new PagerFilter(start, length)).getIssues()) != null){
			log.debug("Found issue: " + list.size());
			rMap.put("issues", list);
		} else {
			log.debug("Not found issue");
		} 
		} catch (SearchException e) {
			log.error(e);
		}
		log.debug(">> getBugByIssueKey()");
		return rMap;
	}
	
        /**
         * Fetch the bugs that are present for the given test case and their sub-tests.
         */
	public Map getBugByTCAndSubtests(Project currProject, String[] tcKeys, int start, int length){
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getBugByIssueKey()");
		log.debug("Input parameters:");
		log.debug("Issue key: "+ (tcKeys==null ? "is null" : "is not null [" + tcKeys + "]"));
                
		if(tcKeys==null || tcKeys.length == 0) {
                    return null;
                }
                
                Map rMap = new HashMap();
                List list = null;
		JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		
		// Each where() call appends to the same clause, so the next line's and() joins the test
		// case condition to the bug type condition.
		queryBuilder.where().issueType((String[]) SynapseUtil.getBugIssueTypeIds(currProject).toArray(new String[0]));
                queryBuilder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).in(tcKeys);
		
		SearchService searchService = JiraComponentCache.getSearchService2();
		Query q = queryBuilder.buildQuery();
		log.debug("Search query: " + q.toString());
		try {
		long count = searchService.searchCount(user, q);
		
		// Same page arithmetic as above: 7 bugs with length 5 give 1, plus 1, so 2 pages and a
		// "pages" entry.
		int total = (int) (count / length);
		if(count % length > 0){
			total++;
		}
		if(total > 1){
			rMap.put("pages", total);
		}
		if( (list = searchService.search(user, q,  new PagerFilter(start, length)).getIssues()) != null){
			log.debug("Found issue: " + list.size());
			rMap.put("issues", list);
		} else {
			log.debug("Not found issue");
		} 
		} catch (SearchException e) {
			log.error(e);
		}
		log.debug(">> getBugByIssueKey()");
		return rMap;
	}
	
        /**
         * Fetch the unresolved bugs linked to the given test case.
         */
	public List getBugByTestCase(Issue tc) {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		log.debug("<< getBugByTestCase()");
		log.debug("Input parameters:");
		log.debug("Issue Test Caes: " + (tc==null ? "is null" : "is not null [key:"+tc.getKey()+"]" ));
		JqlQueryBuilder b = JqlQueryBuilder.newBuilder();
		b.orderBy().issueKey(SortOrder.ASC);		
		b.where()
			.issueType((String[]) SynapseUtil.getBugIssueTypeIds(tc.getProjectObject()).toArray(new String[0]));
		b.where().and().resolution().isEmpty();
                b.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).eq(tc.getKey());
		
                Query q = b.buildQuery();
                log.debug("Search query: " + q.toString());
		List issues = null;
                SearchService searchService = JiraComponentCache.getSearchService2();
		try {
		if( (issues = searchService.search(user, q, PagerFilter.getUnlimitedFilter()).getIssues()) != null){
			log.debug("Found issue: " + issues.size());
        } else {
    		log.debug("Not found issue");
        }
		} catch (SearchException e) {
			log.error(e);
		}
        log.debug(">> getBugByTestCase()");
        return issues;
	}
        
        /**
         * Fetch the bugs that are associated to any of tcKeys, scoped within the current project and the given requirement
         */
        public List getBugsByTestCaseAndSubtestsAndReq(Project currProject, String[] tcKeys, String requirementKey) {
            log.debug("<< getBugsByTestCaseAndSubtestsAndReq()");
            User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
            if(tcKeys==null || tcKeys.length == 0) return new ArrayList();
            JqlQueryBuilder q = JqlQueryBuilder.newBuilder();
            List issues = null;
            q = JqlQueryBuilder.newBuilder();
            q.orderBy().issueKey(SortOrder.ASC);

            q.where().project().eq(currProject.getKey());

            q.where().and().issueType((String[]) SynapseUtil.getBugIssueTypeIds(currProject).toArray(new String[0]));

            q.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).in(tcKeys)
                             .and().customField(SynapseUtil.getRequirementField().getIdAsLong()).eq(requirementKey);

            Query query = q.buildQuery();
            log.debug("Search query: " + query.toString());
            SearchService searchService = JiraComponentCache.getSearchService2();
            try {
            if( (issues = searchService.search(user, query, PagerFilter.getUnlimitedFilter()).getIssues()) != null){
                    log.debug("Found issues: " + issues.size());
            } else {
            log.debug("Not found issues");
        } 
            } catch (SearchException e) {
                    log.error(e);
            }
        log.debug(">> getBugsByTestCaseAndSubtestsAndReq()");
        return issues;
	}
        
        /**
         * Fetch Bugs of the given issue, and sort them in requested order and do not exceed the current panel limit
         */
    public Map getBugsByIssue(String sort, String order, Issue issue, User user, int begin){
		Map rMap = new HashMap();
		List t = new ArrayList();
		List list = null;
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		
		SynapseUtil.addSortBuilder(builder, sort, order);
		
		builder.where().project(issue.getProjectObject().getId());
		builder.where().and().issueType((String[]) SynapseUtil.getBugIssueTypeIds(issue.getProjectObject()).toArray(new String[0]));
		CustomField cf = null;
		if(SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())) {
			cf = SynapseUtil.getRequirementField();
		}else if(SynapseUtil.isTestCase(issue.getIssueTypeObject().getId())
				|| SynapseUtil.isSubtest(issue.getIssueTypeObject().getId()) ) {
			cf = SynapseUtil.getTestCaseField();
		}
		
		// in with a single key matches the same issues as eq on that key.
		builder.where().and().customField(cf.getIdAsLong()).in(new String[] { issue.getKey() });
                Long total = null;
                Query query = builder.buildQuery();
                log.debug("Query"+ query);
		try{
			total =  JiraComponentCache.getSearchService2().searchCount(user, query);
		}catch(SearchException se) {
                    log.debug("error searching: ", se);
                    // Search errors are collected as messages and returned under "errors"
                    // alongside "issues".
                    t.add(se.getMessage());
		}
		
		log.debug("totalCount: " + total);
		// The page count is the ceiling of total divided by the configured panel limit: 21 bugs
		// with limit 10 give 3 pages.
		int pages = (int) (total / DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
		if(total % DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel") > 0)
			pages++;
		log.debug("pages: " + pages);
		if(pages > 1){
			rMap.put("pages", pages);
		}
                PagerFilter pf = new PagerFilter((begin * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
		try{
                    list = JiraComponentCache.getSearchService2().search(user, query, pf).getIssues();
		}catch(SearchException se) {
                    log.error(se);
                    t.add(se.getMessage());
		}
		// "issues" is always present, and null when the page search failed; "errors" is always a
		// list, empty when both searches succeeded.
		rMap.put("issues", list);
		rMap.put("errors", t);
		return rMap;
	}

}
