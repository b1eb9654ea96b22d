/*
 * Builds JQL queries and runs them to find issues linked to a requirement or test case through
 * custom fields: test cases and defects whose requirement field holds a requirement key, defects
 * whose test case field holds a test case key, and test runs naming a test case. Most lookups go
 * through buildProjectQuery, which restricts by issue type and project and then adds a
 * custom-field IN filter through addCustomFieldFilter. getDefectCoverage chains two searches,
 * collecting test case keys first and using them as the filter values of a second defect search.
 * The public builders buildScopedQuery, buildRequirementQuery and buildTestCaseQuery only return a
 * JqlQueryBuilder for the caller to run, the last two on top of the dashboard criteria applied by
 * buildFilterBaseQuery.
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.zalviria.plugin.synapse.dashboard.model.SearchFilterItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class RequirementCoverageQueries
{
	private static final com.atlassian.extras.common.log.Logger.Log log = JiraComponentCache.getLogger(RequirementCoverageQueries.class); 
	
	/**
	 * Appends an AND clause requiring the custom field to hold one of the values; every element
	 * must be a String, because toArray into a String[] throws ArrayStoreException for other
	 * types.
	 */
	private static void addCustomFieldFilter(JqlQueryBuilder builder, CustomField customField, List values)
	{
		builder.where().and().customField(customField.getIdAsLong()).in((String[]) values.toArray(new String[0]));
	}
	
	/**
	 * Builds a query for issues of the given types in the project, ordered by key,
	 * optionally restricted to issues whose custom field holds one of the given keys.
	 */
	private static JqlQueryBuilder buildProjectQuery(Project project, List issueTypeIds, 
			CustomField customField, List coveredIssueKeys)
	{
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		
		builder.where().
			issueType((String[]) issueTypeIds.toArray(new String[0])).and().
			project(project.getId());
		// where() and orderBy() build separate parts of the query, so setting the order before the
		// optional filter does not change which issues match.
		builder.orderBy().issueKey(SortOrder.ASC);
		
		// Both arguments must be non-null for the filter; with either one null the query matches
		// every issue of the given types in the project.
		if (customField != null && coveredIssueKeys != null)
		{
			addCustomFieldFilter(builder, customField, coveredIssueKeys);
		}

		return builder;
	}

	/**
	 * Builds a type-restricted, key-ordered query whose extra clause depends on scope; id is a
	 * project id or a category id according to scope.
	 */
	public static JqlQueryBuilder buildScopedQuery(String scope, Long id, List issueTypeIds, 
			CustomField customField, List customFieldValues)
	 {
		
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		
		// scope must be non-null, since equals is called on it, and matching is case-sensitive.
		if (scope.equals("Global"))
		{
			builder.where().
			issueType((String[]) issueTypeIds.toArray(new String[0]));
		}
		
		// "Global" fails this check and the next, so it keeps only the type clause; any
		// unrecognised scope adds no where clause at all and leaves just the ordering and the
		// optional filter.
		if (scope.equals("Project"))
		{
			builder.where().
			issueType((String[]) issueTypeIds.toArray(new String[0])).and().
			project(id);
		}
		else if (scope.equals("Category"))
		{
			builder.where().
			issueType((String[]) issueTypeIds.toArray(new String[0])).and().
			category().eq(id);
		}
		
		builder.orderBy().issueKey(SortOrder.ASC);
		
		// customFieldValues must then be non-null, as it is converted to an array.
		if (customField != null)
		{
			addCustomFieldFilter(builder, customField, customFieldValues);
		}

		return builder;
	 }
	
	private static JqlQueryBuilder buildSingleTypeQuery(Project project, String issueTypeId, 
			CustomField customField, List coveredIssueKeys)
	{
		// Wraps the single type id so the shared project query builder can be reused.
		ArrayList issueTypeIds = new ArrayList();
		
		issueTypeIds.add(issueTypeId);
		
		return buildProjectQuery(project, issueTypeIds, customField, coveredIssueKeys);
	}	

	
	/**
	 * Returns the test cases in the requirement's project whose requirement field holds this
	 * issue's key, or an empty list when the field is unconfigured, the issue is not a
	 * requirement, or the search fails.
	 */
	public static List getTestCasesForRequirement(Issue issue, User user) {
		
		CustomField customRequirement = SynapseUtil.getRequirementField();
		
		if(customRequirement == null)
		{
			log.debug("Requirement CF is null, so won't display anything");
			// An empty list rather than null lets getDefectCoverage iterate the result without a
			// check.
			return new ArrayList();
		}
		else
		{
			if (!SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())) {
				
				log.debug("The object you pass is not the requirement type");
				
				return new ArrayList();
			}
			else {
				
				try {
					
					SearchProvider searchProvider = JiraComponentCache.getSearchProvider2();
					
				    // A null test case type makes getId throw, and the catch below turns that into
				    // an empty list.
				    IssueType planIssueType = SynapseUtil.getTestCaseIssueType();
				    
				    List issueTypeIds = new ArrayList();
				    
				    log.debug("Add isue type " + planIssueType.getId());
				    
				    issueTypeIds.add(planIssueType.getId());
				    
				    List coveredIssueKeys = new ArrayList();
				    
				    coveredIssueKeys.add(issue.getKey());
				    
				    // For a requirement with key ABC-12 this matches test cases in its project
				    // whose requirement field IN (ABC-12).
				    JqlQueryBuilder queryBuilder = buildProjectQuery(issue.getProjectObject(),
																	 issueTypeIds,
																	 customRequirement,
																	 coveredIssueKeys);
					
					PagerFilter pagerFilter = new PagerFilter();
					// Setting the maximum to Integer.MAX_VALUE lifts the paging limit, so every
					// match comes back in one page.
					pagerFilter.setMax(Integer.MAX_VALUE);
		
					// The search runs as the given user, so issues that user cannot see are left
					// out.
					final SearchResults searchResults = searchProvider.search(queryBuilder.buildQuery(), user, pagerFilter);
					
					List linkedIssues = searchResults.getIssues();
					
					log.debug("Got " + linkedIssues.size() + " issues ");
					
					return linkedIssues;
				}
				catch (Exception e)
				{
					log.error("Error loading mercury test case data for issue " + issue.getKey() + ": " + e.getMessage(), e);
					return new ArrayList();
				}				
			}
		}
	}
	
	/**
	 * Gets all the defects directly covering this requirement.
	 */
	private static List getDefectsForRequirement(Issue issue, User user)
	{
		
		// Same lookup as for test cases, but the types are the project's bug types and a wrong
		// issue type is logged as an error.
		log.debug(" Find defect Coverage for requirement " + issue.getKey());
		
		CustomField customRequirement = SynapseUtil.getRequirementField();
		
		if(customRequirement == null)
		{
			log.debug("Requirement CF is null, so won't display anything");
			return new ArrayList();
		}
		else
		{
			if (!SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())) {
				
				log.error("The object you pass is not the requirement type");
				
				return new ArrayList();
			}
			else
			{
				try
				{
					SearchProvider searchProvider = JiraComponentCache.getSearchProvider2();
					
				    // These ids are cast into a String[], so the list must hold strings.
				    List issueTypeIds = SynapseUtil.getBugIssueTypeIds(issue.getProjectObject());
				    
				    List coveredIssueKeys = new ArrayList();
				    
				    coveredIssueKeys.add(issue.getKey());
				    
				    JqlQueryBuilder queryBuilder = buildProjectQuery(issue.getProjectObject(), 
																	 issueTypeIds, 
																	 customRequirement, 
																	 coveredIssueKeys);
					
					PagerFilter pagerFilter = new PagerFilter();
					pagerFilter.setMax(Integer.MAX_VALUE);
		
					SearchResults searchResults = 
							searchProvider.search(queryBuilder.buildQuery(), user, pagerFilter);
					
					List linkedIssues = searchResults.getIssues();
					
					log.debug("Got " + linkedIssues.size() + " issues ");
					
					return linkedIssues;
				}
				catch (Exception e)
				{
					log.error("Error loading mercury test case data for issue " + issue.getKey() + ": " + e.getMessage(), e);
					return new ArrayList();
				}
			}
		}
	}
	
	/**
	 * Finds the defects in the issue's project whose test case field holds this issue's key.
	 * Returns null if the search fails.
	 */
	private static List getDefectsForTestCases(Issue issue, User user)
	{
		log.debug(" Find Defect Coverage for test cases " + issue.getKey());
		
		Project project = issue.getProjectObject();
		
		// No issue type check is made here, so any issue's key can be matched against the test
		// case field.
		CustomField testCaseRequirementField = SynapseUtil.getTestCaseField();
		
	    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
	    
	    // Unlike the other lookups, results are ordered by creation date.
	    builder.orderBy().createdDate(SortOrder.ASC);
	    
	    List bugIssueTypeIds = SynapseUtil.getBugIssueTypeIds(project);
	    
	    // The project is matched by key here, whereas the other queries match it by id.
	    builder.where().
	    	project().eq(project.getKey()).and().
        	issueType((String[]) bugIssueTypeIds.toArray(new String[0]));

	    // where() returns the clause already started above, so this condition is ANDed with the
	    // project and type clauses; eq means the field must hold exactly this key.
	    builder.where().and().
				customField(testCaseRequirementField.getIdAsLong()).eq(issue.getKey());

	    Query query = builder.buildQuery();

	    log.debug("Query: " + query.toString());
	    
		SearchService searchService = JiraComponentCache.getSearchService2();

		// Stays null when a SearchException is caught; other runtime exceptions are not caught and
		// reach the caller.
		List foundIssues = null;
		
		try
		{
			SearchResults searchResults = searchService.search(user, 
					query, PagerFilter.getUnlimitedFilter());
			
			foundIssues = searchResults.getIssues();
			
			log.debug("Found issues count: " + foundIssues.size());
			
			return foundIssues;
		}
		catch (SearchException e)
		{
			log.error(e);
		}
		
		return foundIssues;
	}
	
	/**
	 * Collects the defects tied to a requirement directly and through its test cases, as one set;
	 * returns null if anything fails.
	 */
	private static Set getDefectCoverage(Issue issue, User user)
	{		
		log.debug(" Finding defect coverage to req " + issue.getKey());
		
		try
		{
			// With no user given, the searches run as the currently logged-in user.
			if (user == null)
			{
				JiraAuthenticationContext jiraAuthenticationContext = 
						JiraComponentCache.getJiraAuthenticationContext2();
				
				user = jiraAuthenticationContext.getLoggedInUser();
			}
			
			SearchProvider searchProvider = JiraComponentCache.getSearchProvider2();

			// Never null, since getDefectsForRequirement returns an empty list on all its failure
			// paths.
			List defectsDirect = getDefectsForRequirement(issue, user);
			
			log.debug(" Finding " + defectsDirect.size() + " defects related to req " + issue.getKey() + " directly");
			
			log.debug("Get the test case from requirement");
			
		    List testCases = getTestCasesForRequirement(issue, user);
			
			List coveredIssueKeys = new ArrayList();
		    
		    for (Iterator iterator = testCases.iterator(); iterator.hasNext(); ) 
			{
				Issue testCase = (Issue) iterator.next();
				
				coveredIssueKeys.add(testCase.getKey());
				
				log.debug(" Add test case issue " + testCase.getKey());
			}		    
		    
			// A TreeSet drops elements its comparator reports as equal, so de-duplication follows
			// IssueKeyComparator rather than equals().
			Set defects = new TreeSet(new IssueKeyComparator());
			
			// Get defect coverage through test cases
			if(coveredIssueKeys.size() > 0)
			{
				log.debug(" Found " + coveredIssueKeys.size() + " test cases");
				
				List defectsIndirect;
				
				// first of all, get the issue type of defect 
			    // (it could be bug, defect, change, enhancement ...)
			    List bugIssueTypeIds = SynapseUtil.getBugIssueTypeIds(issue.getProjectObject());
			    
			    log.debug(" Found " + bugIssueTypeIds.size() + " other issue types");
			    
			    // second, get the custom field on defect to test case
			    CustomField defectField = SynapseUtil.getTestCaseField();
			    
			    // No ordering is set because the TreeSet sorts the results anyway.
			    JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
			    
			    queryBuilder.where().
			    		issueType((String[]) bugIssueTypeIds.toArray(new String[0])).and().
			    		project(issue.getProjectObject().getId());
			    
			    // For test cases ABC-3 and ABC-7 this adds test case field IN (ABC-3, ABC-7),
			    // finding defects raised against any of them.
			    addCustomFieldFilter(queryBuilder, defectField, coveredIssueKeys);
			    
				PagerFilter pagerFilter = new PagerFilter();
				pagerFilter.setMax(Integer.MAX_VALUE);
	
				SearchResults searchResults = searchProvider.search(queryBuilder.buildQuery(), 
																user, 
																pagerFilter);
				
				defectsIndirect = searchResults.getIssues();
				
				log.debug(" Found " + defectsIndirect.size() + " defects under test cases");
				
				defects.addAll(defectsIndirect);
			}
			
			// Combine all the defects and return them
			defects.addAll(defectsDirect);
			
			return defects;
		}
		catch (Exception e)
		{
			// Returning null here, not an empty set, lets callers tell a failure from no coverage.
			log.error("Error loading mercury test case data for issue " + issue.getKey() + ": " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Returns the defects linked to the given test case, sorted; null on failure.
	 */
	private static Set getSortedDefects(Issue issue, User user)
	{		
		try
		{
			// A null result from a failed search makes addAll throw below, and the catch turns it
			// into null as well.
			List defects = getDefectsForTestCases(issue, user);
			
			// Sorted with IssueKeyComparatorAlt, not the comparator used for requirement coverage.
			Set sortedDefects = new TreeSet(new IssueKeyComparatorAlt());
			
			sortedDefects.addAll(defects);
			
			return sortedDefects;
		}
		catch (Exception e)
		{
			log.error("Error loading mercury defects data for issue " + issue.getKey() + ": " + e.getMessage(), e);
			return null;
		}
	}
	 

	/**
	 * Returns the test runs in the test case's project whose test case field holds its key; an
	 * empty list for a wrong issue type, null when the search or a lookup fails.
	 */
	public static List getTestRunsForTestCase(Issue issue)
	{
		try
		{
			if (!SynapseUtil.isTestCase(issue.getIssueTypeObject().getId())) {
				
				log.error("The object you pass is not the test case type");
				
				return new ArrayList();
			}
			else {
				
				SearchProvider searchProvider = JiraComponentCache.getSearchProvider2();
				
				JiraAuthenticationContext jiraAuthenticationContext = 
						JiraComponentCache.getJiraAuthenticationContext2();
				
				// Always searches as the logged-in user, as no user parameter is taken.
				User loggedInUser = jiraAuthenticationContext.getLoggedInUser();
				
			    IssueType testRunIssueType = SynapseUtil.getTestRunIssueType();
			    
			    List coveredIssueKeys = new ArrayList();
			    
			    coveredIssueKeys.add(issue.getKey());
			    
			    JqlQueryBuilder queryBuilder = buildSingleTypeQuery(issue.getProjectObject(),
			    											  testRunIssueType.getId(),
			    											  SynapseUtil.getTestCaseField(),
			    											  coveredIssueKeys);
				
				PagerFilter pagerFilter = new PagerFilter();
				pagerFilter.setMax(Integer.MAX_VALUE);
	
				final SearchResults searchResults = searchProvider.search(queryBuilder.buildQuery(), loggedInUser, pagerFilter);
				
				return searchResults.getIssues();
			}
		}
		catch (Exception e)
		{
			log.error("Error getting test plans for issue", e);
			return null;
		}
	}
	
	private static JqlQueryBuilder buildFilterBaseQuery(SearchFilterItem searchItem)
	{
		// Every criterion below is ANDed onto one clause, and results are ordered by key
		// ascending.
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

        builder.orderBy().issueKey(SortOrder.ASC);

        // A null searchItem yields a query with only the ordering and no conditions.
        if(searchItem != null)
        {
        	if(searchItem.getProjectIds() != null)
        	{
            	// The id lists are cast into Long[], so they must hold Long values.
            	builder.where().and().project((Long[]) searchItem.getProjectIds().toArray(new Long[0]));
        	}
    	
        	// Handle the fixVersion instead of affectsVersion
        	if(searchItem.getVersionIds() != null)
        	{
            	builder.where().and().fixVersion((Long[]) searchItem.getVersionIds().toArray(new Long[0]));        		
        	}
    	
        	if(searchItem.getProjectComponents() != null)
        	{
            	builder.where().and().component((Long[]) searchItem.getProjectComponents().toArray(new Long[0]));
        	}
            
            if(searchItem.getAssigneeName() != null)
            {
            	builder.where().and().assigneeUser(searchItem.getAssigneeName());
            }
        	
            if(searchItem.getReporterName() != null)
            {
                builder.where().and().reporterUser(searchItem.getReporterName());
            }
            
            String textValue = searchItem.getTextValue();
            
            // isNotBlank skips null, empty and whitespace-only text, so no text clause is added
            // for them.
            if(StringUtils.isNotBlank(textValue))
            {
            	// isAlphanumeric is true only for letters and digits, so "login" gets wildcards
            	// while "log in" or "log-in" does not.
            	boolean shouldSearchWithWildCards = StringUtils.isAlphanumeric(textValue);

            	// The text conditions are grouped in a sub-clause so their ORs stay inside it and
            	// do not loosen the ANDed criteria.
            	builder.where().and().sub().
            		summary().like(textValue).or().
            		description().like(textValue);
            	
            	if(shouldSearchWithWildCards)
            	{
            		// Adds prefix matches, so "login" also matches summary or description terms
            		// such as login* would.
            		builder.where().or().summary().like(textValue + "*").or().description().like(textValue + "*");
            	}
            	
            	// Closes the sub-clause opened above; it must run whenever that sub-clause was
            	// opened.
            	builder.where().endsub();
            }
        }
		
		return builder;
	}
	
	/*
	 * The final function we use to build jql queries.
	 */
	public static JqlQueryBuilder buildRequirementQuery(SearchFilterItem searchItem)
	{
		JqlQueryBuilder builder = buildFilterBaseQuery(searchItem);
        
        // A null list leaves the query unrestricted by type, so it matches all issues fitting the
        // base criteria.
        List allrequirementTypeIds = SynapseUtil.getRequirementIssueTypeIds(null, true);
        
        if(allrequirementTypeIds != null) 
        {
        	builder.where().and().issueType((String[]) allrequirementTypeIds.toArray(new String[0]));
        }
        
        return builder;
	}
	
	/*
	 * The final function we use to build jql queries.
	 */
	public static JqlQueryBuilder buildTestCaseQuery(SearchFilterItem searchItem)
	{
		JqlQueryBuilder builder = buildFilterBaseQuery(searchItem);
        
        // A null test case type likewise leaves the type unrestricted.
        IssueType plansIssueType = SynapseUtil.getTestCaseIssueType();
        
        if(plansIssueType != null) 
        {
        	builder.where().and().issueType().eq(plansIssueType.getId());
        }
        
        // Test suites are ANDed as an IN filter on the test suite field, so each entry must be a
        // String.
        if(searchItem != null && searchItem.getTestSuites() != null) {
        	
            // Custom field
            CustomField testSuiteCombo = SynapseUtil.getTestSuiteField();
            
            builder.where().and().customField(testSuiteCombo.getIdAsLong()).
            	in((String[]) searchItem.getTestSuites().toArray(new String[0]));
        }
        
        return builder;
	}	
}
