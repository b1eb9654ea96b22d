/*
 * Finds test-case issues by building a JQL query from optional project, version, component,
 * assignee, reporter and text filters, then narrows the hits to members of the chosen test suites.
 * getTestCaseByProject wraps one project in a list and delegates to getTestCases, while
 * getTestCaseByReq hands off to the requirement coverage queries. getTestCases searches as the
 * logged-in user, orders by issue key ascending, and returns an empty list when no test-case type
 * is configured or the search throws.
 */
package com.zalviria.jira.plugin.synapse.service.impl;

import static com.zalviria.jira.plugin.synapse.JiraComponentCache.getJiraAuthenticationContext2;
import static com.zalviria.jira.plugin.synapse.JiraComponentCache.getLogger;
import static com.zalviria.jira.plugin.synapse.JiraComponentCache.getSearchService2;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestCaseService;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link com.zalviria.jira.plugin.synapse.service.TestCaseService}.
 * 
 * @see com.zalviria.jira.plugin.synapse.service.TestCaseService
 */
public class TestCaseServiceImpl implements TestCaseService {
	
	private static final Log log = getLogger(TestCaseServiceImpl.class);
	
	/**
	 * Provide access to all test cases of the project
	 * 
	 * @param project
	 * @return all test case by the project
	 */
	@Override
	public List getTestCaseByProject(final Project project) {
	    
	    log.debug(" Get Test cases by project "+ project);

		// Every other filter is null, so only the issue type and this project constrain the
		// search; a null project is stripped below, leaving an empty list and a search across all
		// projects.
		List projectList = new ArrayList();
		projectList.add(project);
	        return getTestCases(projectList, null, null, null, null,null, null);
	}

	@Override
	public List getTestCaseByReq(Issue issue,User user) {
		return RequirementCoverageQueries.getTestCasesForRequirement(issue,user);
	}
	
	@Override
	public List getTestCases(List projects, List versions, List components, List testSuites, String assignee,
			String reporter, String filterText) {
	   
	    // The search and the later suite lookups both run with this user's permissions.
	    User user = getJiraAuthenticationContext2().getLoggedInUser();
		SearchResults searchResults;
		// List.remove(Object) drops only the first null entry, in place, so the caller's own lists
		// are changed by this call.
		if (versions != null) 
		    versions.remove(null);
		if (projects != null) 
		    projects.remove(null);
		if (components != null) 
		    components.remove(null);
		if (testSuites != null) 
		    testSuites.remove(null);
		
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		//order by
		builder.orderBy().issueKey(SortOrder.ASC);

		SearchService searchProvider = getSearchService2();
		
		// With no test-case type configured, the method returns an empty list before any search
		// runs.
		IssueType testCaseType = SynapseUtil.getTestCaseIssueType();	
		if (testCaseType == null) {
		    return new ArrayList();
		}
		List<String> reqTypes = new ArrayList<String>();
		reqTypes.add(testCaseType.getId());		
		builder.where().issueType(reqTypes.toArray(new String[0]));
		
		// select the project or else select all
		if (projects != null && projects.size() > 0) { 
			
			List<Long> projectIds = new ArrayList<Long>();
			for (Project projObj : (List<Project>) projects) {
				projectIds.add((projObj).getId());
			}
			// Projects are matched by id and versions by name; several values in one clause match
			// an issue that has any of them.
			builder.where().and().project(projectIds.toArray(new Long[0]));
			log.debug("Add projects parameter with size "+projects.size());
		}
		
		// versions
		if (versions != null && versions.size() > 0) {
			
			List<String> versionNames = new ArrayList<String>();
			for (Version versionObj : (List<Version>) versions) {
				versionNames.add((versionObj).getName());
			}
			builder.where().and().fixVersion(versionNames.toArray(new String[0]));
			log.debug("Add version parameter with size "+versions.size());
		}
		
		// components
		if (components != null && components.size() > 0) {
			// Components must already be strings, since the list is copied into a String array.
			builder.where().and().component((String[])components.toArray(new String[0]));
			log.debug("Add component parameter with size "+components.size());
		}
		
		// assignee
		if (assignee != null) {
			builder.where().and().assignee().eq().string(assignee);
			log.debug("Add assignee parameter "+ assignee);
		}
		// reporter
		if (reporter != null) {
			builder.where().and().reporter().eq().string(reporter);
			log.debug("Add reporter parameter "+reporter);
		}
		// text search
		if (filterText != null) {
			// The sub group keeps the OR between description and summary inside one clause, so it
			// cannot loosen the AND conditions around it.
			builder.where().and().sub().description().like(filterText).or().summary().like(filterText).endsub();
			log.debug("Add text parameter "+filterText);
		}
		
		PagerFilter pager = new PagerFilter();
		// A maximum of Integer.MAX_VALUE fetches every hit in a single page.
		pager.setMax(Integer.MAX_VALUE);

		List searchResultList;
		try {
			searchResults = searchProvider.search(user,builder.buildQuery(), pager);	
			searchResultList = searchResults.getIssues();
            log.debug("get "+searchResultList.size()+" test cases from projects "+ projects);
            List TCsTS= new ArrayList();
            //get test cases of selected TS
            TestSuiteService tss = ServiceFactory.getInstance().getTestSuiteService();
            // Suite members are looked up once per project, so with no projects given no suite
            // members are found.
            if (testSuites != null) {
				for (String testSuiteId : (List<String>) testSuites) {
					if (projects != null && projects.size() > 0) {
						for (Project projObj : (List<Project>) projects) {
							// Each suite is queried once per project with the "Project" scope and
							// that project's key, so the same test case can be collected more than
							// once.
							TCsTS.addAll(tss.getTestCasesByTestSuite(testSuiteId,"Project",projObj.getKey(), getJiraAuthenticationContext2().getLoggedInUser()));
						}
					}
				}
			 }
           
          
			 // When suites are selected, only their members are returned, which may be none.
			 if(testSuites != null && !testSuites.isEmpty()){
			    log.debug("TestCasesTS size "+TCsTS.size());
			 List EndList= new ArrayList();
			 // Each search hit is compared with every collected suite member, and it is added once
			 // per match while keeping the key order. For example, hits [A, B] and suite members
			 // [A, A, C] give [A, A].
			 Iterator iter = searchResultList.iterator();
			    while(iter.hasNext()){
			      Issue tc = (Issue) iter.next();
			      Iterator TCsIter = TCsTS.iterator();
			      while(TCsIter.hasNext()) {
			         Issue TCTS = (Issue)TCsIter.next();
				     log.debug("TS Test Case"+TCTS);
				     if(tc.equals(TCTS)) {
			      EndList.add(tc);
                     }
				   }
				 }
		    log.debug("for TS get "+EndList.size()+" test cases from projects "+ projects);
			return EndList;
	        }
		} catch (SearchException e) {
			// A failed search is logged and treated as no results rather than passed on to the
			// caller.
			searchResultList = new ArrayList();
			log.error("Error while get the test cases",e);
		}
		// Reached when testSuites is null or empty, so the unfiltered search results are returned.
		return searchResultList;
	}


}
