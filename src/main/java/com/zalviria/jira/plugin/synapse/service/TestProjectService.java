/*
 * Builds and tears down a sample tracking project filled with demo data. setupProject runs a fixed
 * sequence: it creates the project, its category, workflow scheme, three versions and four test
 * suites, then twelve requirements, six test cases and six bugs, and finally logs work on the
 * issues found by search. Each creation step draws summaries from the instance's lists and reads a
 * creation date and fix versions by index. Requirement summaries are consumed through the shared
 * requirementIndex, and suite names come from the shared testSuiteNames, so each instance supports
 * one setupProject run. deleteTestProject removes suites in project, category and global scope
 * before deleting the project and, if no project is left in it, its category.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.core.ofbiz.util.EntityUtils;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.opensymphony.util.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;

public class TestProjectService {

	private static final Log log = JiraComponentCache.getLogger(TestProjectService.class);
	/**
	 * Entity name handed to EntityUtils.createValue; the category row is written directly rather
	 * than through a manager call.
	 */
	private static String projectCategoryEntity = "ProjectCategory";
	private ProjectManager projectManager = JiraComponentCache.getProjectManager2();
	private IssueManager issueManager = JiraComponentCache.getIssueManager2();
	private IssueFactory issueFactory = JiraComponentCache.getIssueFactory2();
	private TestSuiteService testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
	private IssueIndexManager issueIndexManager = JiraComponentCache.getIssueIndexManager();
	private WorkflowSchemeManager workflowSchemeManager = JiraComponentCache.getWorkflowSchemeManager2();
	/**
	 * Priorities are read once, when the instance is built, and are reused by every
	 * randomPriorityId call.
	 */
	private Collection priorities = JiraComponentCache.getConstantsManager2().getPriorityObjects();
	
	private User user;
	/**
	 * Twelve summaries in two groups of six. createRequirement reads them in order through
	 * requirementIndex, so a thirteenth call would index past the end.
	 */
	private List requirementSummaries = new ArrayList();
	/**
	 * Cursor into requirementSummaries; it also selects the fix versions and creation date of each
	 * requirement.
	 */
	private int requirementIndex;
	private List testCaseSummaries;
	private List bugSummaries;
	/**
	 * Filled by createTestSuites and sampled by createTestCase, so suites must be created before
	 * any test case.
	 */
	private List testSuiteNames;
	private Random random;
	/**
	 * Candidate durations for randomSpentTime, in the duration format the worklog service parses.
	 */
	private List spentTimes;

	public TestProjectService(User user){
		this.requirementSummaries.add("Create login form for english locale");
		this.requirementSummaries.add("Form must have size 300x500");
		this.requirementSummaries.add("Create html input fields to login form");
		this.requirementSummaries.add("Create 2 fields with names \"login\" and \"password\"");
		this.requirementSummaries.add("Create fields validator for login from");
		this.requirementSummaries.add("Field value \"login\" must contain only latin letters");
		
		this.requirementSummaries.add("Create login form for russian locale");
		this.requirementSummaries.add("Form must have size 300x500");
		this.requirementSummaries.add("Create html input fields to login form");
		this.requirementSummaries.add("Create 2 fields with names \"login\" and \"password\"");
		this.requirementSummaries.add("Create fields validator ");
		this.requirementSummaries.add("Field value \"login\" must contain only cyrillic letters");
		
		this.requirementIndex = 0;
		
		this.testCaseSummaries = new ArrayList();
		
		this.testCaseSummaries.add("Validate size of form 1");
		this.testCaseSummaries.add("Validate field names");
		this.testCaseSummaries.add("Validate value for field \"login\"");

		this.testCaseSummaries.add("Validate size of form 2");
		this.testCaseSummaries.add("Validate field names");
		this.testCaseSummaries.add("Validate value for field \"login\"");
		
		this.bugSummaries = new ArrayList();
		
		this.bugSummaries.add("Form 1 have size 300x400");
		this.bugSummaries.add("Incorrect field name \"logen\"");
		this.bugSummaries.add("Value of field \"login\" contains cyrillic letters");
		
		this.bugSummaries.add("Form 2 have size 280x440");
		this.bugSummaries.add("Incorrect field name \"pasword\"");
		this.bugSummaries.add("Value of field \"login\" contains numeric characters");
		
		this.testSuiteNames = new ArrayList();
		this.random = new Random();
		this.spentTimes = new ArrayList();
		this.spentTimes.add("1h");
		this.spentTimes.add("2h");
		this.spentTimes.add("3h");
		this.spentTimes.add("4h");
		this.spentTimes.add("5h");
		this.spentTimes.add("6h");
		this.spentTimes.add("7h");
		
		this.user = user;
	}
	
	/**
	 * Order matters here: the category must exist before createTestSuites scopes a suite to it,
	 * versions before issues read them, suites before test cases pick from them, and test case i
	 * before bug i, which stores its key.
	 */
	public final void setupProject(String projectKey, String schemeName) {
		log.debug("Create Project: " + projectKey);
		ProjectService projectService = JiraComponentCache.getProjectService();
		
		// The given string becomes the project name, and its upper-cased form becomes the key. The
		// current user is the project lead, and description and URL are left empty.
		ProjectService.CreateProjectValidationResult result = projectService.validateCreateProject(user, projectKey, StringUtils.upperCase(projectKey), "",
																								  user.getName(), "", 2L);
		Project project = projectService.createProject(result);
		log.debug("Done");
		
		log.debug("Select Default Permission Scheme");
		JiraComponentCache.getPermissionSchemeManager().addDefaultSchemeToProject(project);
		log.debug("Done");
		
		log.debug("Create ProjectCategory: " + project.getKey() + "_CAT");
		Map fields = new HashMap();
        fields.put("name", project.getKey() + "_CAT");
        fields.put("description", "");
        // The category is inserted as a raw entity, so the project manager is refreshed before the
        // lookup by name below can see it.
        EntityUtils.createValue(projectCategoryEntity, fields);
        JiraComponentCache.getProjectManager2().refresh();
        log.debug("Done");
        
        log.debug("Set Project to ProjectCtegory");
        this.projectManager.setProjectCategory(project, this.projectManager.getProjectCategoryObjectByNameIgnoreCase(project.getKey() + "_CAT"));
        log.debug("Done");
        
		// A workflow scheme is assigned only when a name is supplied. An unknown name falls back
		// to the default scheme, and a blank name leaves the project's scheme untouched.
		if (TextUtils.stringSet(schemeName)) {
			if (workflowSchemeManager.schemeExists(schemeName)) {
				workflowSchemeManager.addSchemeToProject(project, workflowSchemeManager.getSchemeObject(schemeName));
			}else{
				workflowSchemeManager.addSchemeToProject(project, workflowSchemeManager.getSchemeObject(workflowSchemeManager.getDefaultSchemeObject().getName()));
			}
		}
        

        log.debug("Add Versions");
        createVersions(project);
        
		// Creates the global, category and project suites and records their names for
		// createTestCase.
		createTestSuites(project);
        
		List requirements = new ArrayList();
		
		//add requirements
        requirements.add(createRequirement(project));
        // Each call consumes the next summary. After twelve calls the list holds requirements 0 to
        // 11, in summary order.
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        requirements.add(createRequirement(project));
        
        //link each requirement to the previous one as its parent
        linkRequirementParents(requirements, 5, 0);
        linkRequirementParents(requirements, 11, 6);


        //add TestCases
        List testCases = new ArrayList();
        for (int i = 0; i < 6; i++) {
			// Test case i is linked to requirements derived from i; see createTestCase.
			testCases.add(createTestCase(project, i, requirements));
		}
        
        //add Bugs
        for (int i = 0; i < 6; i++) {
        	// Bug i refers to the test case at the same index, so testCases must hold at least six
        	// entries.
        	createBug(project, i, requirements, ((Issue)testCases.get(i)).getKey());
		}

        
        // Runs after all issues exist, because the search only returns issues that are already
        // created and indexed.
        logWorklogs(user);
        
	}
	
	
    /**
     * For each issue found, makes four attempts to log a random duration. The start dates spread
     * from a quarter of the way between the issue's creation and now up to now.
     */
    private void logWorklogs(final User currentUser){
        final List issues = findTestProjectIssues(currentUser);
        WorklogResult result = null;
        
        for (Iterator iterator = issues.iterator(); iterator.hasNext();) {
			Issue issue = (Issue) iterator.next();	
			log.debug("[TestProjectService] Make WorkLog: issue key is " + issue.getKey());
			log.debug("[TestProjectService] was Time Spent " + issue.getTimeSpent());
			// Reloads the issue so that worklog validation works on the stored issue rather than
			// on the search result.
			MutableIssue fullIssue = JiraComponentCache.getIssueManager2().getIssueObject(issue.getId());
			Calendar start = Calendar.getInstance();
			Calendar finish = Calendar.getInstance();
			start.set(2011, 10, 6, 10, 47);
			finish.set(2011, 10, 6, 18, 00);
			
			// The context is shared by the four attempts on one issue. Once an attempt records an
			// error, the check below skips creation for the remaining attempts on that issue.
			final JiraServiceContext ctx = new JiraServiceContextImpl(currentUser);
			final WorklogService wlService = (WorklogService) ComponentManager.getComponentInstanceOfType(WorklogService.class);
			String spentTime = null;
			WorklogNewEstimateInputParameters params = null;
			// i runs 0 to 3 and is passed as count, which keeps the divisor in
			// buildWorklogParameters between 4 and 1.
			for (long i = 0; i <= 3; i++) {			
				spentTime = randomSpentTime();
				params = buildWorklogParameters(fullIssue, spentTime, i);
				result = wlService.validateCreate(ctx, params);
		        if ((null != result) && (!ctx.getErrorCollection().hasAnyErrors())) {
		            wlService.createAndAutoAdjustRemainingEstimate(ctx, result, true);
		        }	
		        log.debug("[TestProjectService] now Time Spent " + fullIssue.getTimeSpent());
		        log.debug("[TestProjectService] worklog count is  "+ i);
			}
		}
    }
    
    private static WorklogNewEstimateInputParameters buildWorklogParameters(final MutableIssue issue, final String spentTime, final long count){
		final Date createdDate = new Date(issue.getCreated().getTime());
		final Date now = new Date();

		// Moves start dates toward now as count grows: the gap is divided by 4, 3, 2, then 1. For
		// an issue created 12 days ago, the starts fall 3, 4, 6 and 12 days after creation, the
		// last one at now.
		final Date startDate = new Date(createdDate.getTime() + (now.getTime() - createdDate.getTime()) / (4 - count));
        return WorklogInputParametersImpl.issue(issue)
                        .startDate(startDate)
                        .timeSpent(spentTime)
                        .comment("Autologged " + spentTime + ".")
                        .buildNewEstimate();
    }    
    
    
    /**
     * Returns at most 100 issues, ordered by key ascending. The list is empty when no project has
     * the key below or when the search fails.
     */
    private static List findTestProjectIssues(final User userForSearch) {
		// Searches the project with this fixed key, not the key passed to setupProject.
		final Project testProject = JiraComponentCache.getProjectManager2().getProjectObjByKey("SYNAPSE");
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.orderBy().issueKey(SortOrder.ASC);
		SearchService searchService = JiraComponentCache.getSearchService2();
	    List issues = new ArrayList();

	    
	    if (testProject != null) {
        	// The project filter is applied only when the project exists. Otherwise no search runs
        	// and the empty list is returned.
        	builder.where().and().project(new Long[]{testProject.getId()});
	       	
	        PagerFilter pg = new PagerFilter();
	        pg.setMax(100);
	        try {
	            issues = searchService.search(userForSearch, builder.buildQuery(), pg).getIssues();
	        } catch (SearchException se) {
	            log.error("Error getting issues for Test Project", se);
	        }
	    }
	    return issues;
	}
	
	/**
	 * Creates three versions released 3, 10 and 12 days from today. Calendar rolls an overflowing
	 * day into the next month.
	 */
	private static void createVersions(Project project) {
		Calendar calendar = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE) + 3);
        VersionManager vm = ComponentManager.getInstance().getVersionManager();
        vm.createVersion("Version A", calendar.getTime(), "Alpha version", project.getId(), null);
        log.debug("Version A created");
        
        calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE) + 10);
        vm.createVersion("Version B", calendar.getTime(), "Beta version", project.getId(), null);
        log.debug("Version B created");
        
        calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE) + 12);
        vm.createVersion("Version RC", calendar.getTime(), "Release Candidate version", project.getId(), null);
        log.debug("Version RC created");
	}

	private void createTestSuites(Project project) {
		log.debug("Create TestSuites");
		
		this.testSuiteService.createTestSuite("Regression Test", "Global", null);
		this.testSuiteNames.add("Regression Test");
		log.debug("Regression Test added");
		
		// The category suite is tied to the category that setupProject named "<KEY>_CAT", so that
		// category must already exist.
		this.testSuiteService.createTestSuite(project.getKey() + "_TSC", "Category", project.getKey() + "_CAT");
		this.testSuiteNames.add(project.getKey() + "_TSC");
		// Concatenating the int gives names such as "<KEY>_TSP1" and "<KEY>_TSP2".
		this.testSuiteService.createTestSuite(project.getKey() + "_TSP" + 1, "Project", project.getKey());
		this.testSuiteNames.add(project.getKey() + "_TSP" + 1);
		this.testSuiteService.createTestSuite(project.getKey() + "_TSP" + 2, "Project", project.getKey());
		this.testSuiteNames.add(project.getKey() + "_TSP" + 2);
        log.debug("Done");
	}
	
	// Recursively sets the parent requirement of each issue down to (but excluding) limit
	private void linkRequirementParents(List requirements, int issueIndex, int limit) {
		if (issueIndex > limit) {
			SynapseUtil.updateIssue((MutableIssue)requirements.get(issueIndex), JiraComponentCache.getCustomFieldManager2().getCustomFieldObjectByName(SynapseUtil.getParentRequirementField().getName()), ((MutableIssue)requirements.get(issueIndex-1)).getKey(), this.user);
			linkRequirementParents(requirements, issueIndex-1, limit);
		}
	}



	/**
	 * Returns the id of a uniformly chosen priority, or an empty string when none are configured.
	 */
	private String randomPriorityId() {
		String result = "";
		if (this.priorities.size() > 0) {
	        Priority currentPriority = null;
	        int random = this.random.nextInt(this.priorities.size());
	        Iterator i = this.priorities.iterator();
	        // Advances the iterator random+1 times so it ends on position random. For example,
	        // random 2 yields the third priority.
	        for (int j = 0; j <= random; j++) {
		        if (i.hasNext()) {
					currentPriority = (Priority)i.next();
		        }
			}
	        if (currentPriority != null) {
				result = currentPriority.getId();
	        }
		}
		return result;
	}
	
	/**
	 * Picks one entry of spentTimes using the same walk as randomPriorityId, so the result is one
	 * of "1h" to "7h". The result is empty only if the list is empty.
	 */
	private String randomSpentTime() {
		String result = "";
		if (this.spentTimes.size() > 0) {
	        int random = this.random.nextInt(this.spentTimes.size());
	        Iterator i = this.spentTimes.iterator();
	        for (int j = 0; j <= random; j++) {
	            if (i.hasNext()) {
	                result = (String) i.next();
	            }
	            log.debug("spent time iteration " + result);
			}
		}
		log.debug("spent time return" + result);
		return result;
	}
	

	/**
	 * Splits the project's versions by iteration order: the first goes to set 1, the second to set
	 * 2, and all others to set 3. The index then picks which sets apply; for example, index 1 gets
	 * all three and index 5 gets sets 1 and 2.
	 */
	private static Collection fixVersionsFor(Project project, int requirementIndex) {
		Collection allVersions = project.getVersions();
		Collection versionSet1 = new ArrayList();
		Collection versionSet2 = new ArrayList();
		Collection versionSet3 = new ArrayList();
		Collection result = new ArrayList();
		
		log.debug("all Versions count is " + allVersions.size());
		
		int index = 0;
		Iterator iterator = null;
		if (!allVersions.isEmpty()) {
			
			for (Iterator iterator1 = allVersions.iterator(); iterator1.hasNext();) {
				Version currentVersion = (Version) iterator1.next();
				if (index == 0) {
					versionSet1.add(currentVersion);
				}else if (index == 1) {
					versionSet2.add(currentVersion);
				}else{
					versionSet3.add(currentVersion);
				}
				index++;
			}
		}
		// Every index from 0 to 11 appears in at least one of these three tests. An empty result
		// therefore comes from a project without versions or from an index outside that range.
		if (requirementIndex == 0 || requirementIndex == 1 || requirementIndex == 5 || requirementIndex == 7 || requirementIndex == 11) {
			result.addAll(versionSet1);
		}
		if (requirementIndex == 1 || requirementIndex == 3 || requirementIndex == 5 || requirementIndex == 9	 || requirementIndex == 10) {
			result.addAll(versionSet2);
		}
		if (requirementIndex == 1 || requirementIndex == 2 || requirementIndex == 4 || requirementIndex == 6 || requirementIndex == 7  || requirementIndex == 8 || requirementIndex == 9) {
			result.addAll(versionSet3);
		}
		
		// Returns null instead of an empty collection, so the issue is given no fix versions.
		if (result.isEmpty()) {
			result = null;
		}

		return result;
	}

	/**
	 * Produces a creation timestamp in the previous month, offset by a per-index number of days
	 * and a fixed time of day. Calendar leniency rolls month -1 into December of the prior year
	 * and rolls day overflow into the next month. Seconds and milliseconds keep the current time
	 * because set does not clear them.
	 */
	private static Timestamp requirementDueDate(int issueIndex) {
		Calendar result = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		if (issueIndex == 0) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE), 10, 30);
		}else if (issueIndex == 1) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 1, 12, 3);
		}else if (issueIndex == 2) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 5, 9, 53);
		}else if (issueIndex == 3) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 6, 16, 2);
		}else if (issueIndex == 4) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 6, 11, 58);
		}else if (issueIndex == 5) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 11, 10, 30);
		}else if (issueIndex == 6) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 13, 15, 20);
		}else if (issueIndex == 7) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 17, 16, 1);
		}else if (issueIndex == 8) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 21, 9, 0);
		}else if (issueIndex == 9) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 22, 12, 12);
		}else if (issueIndex == 10) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 24, 14, 14);
		}else if (issueIndex == 11) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 25, 15, 40);
		}else{
			// Indexes above 11 share a single fallback date.
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 27, 12, 00);
		}
		Timestamp date = new Timestamp(result.getTimeInMillis());
		return date;
	}

	/**
	 * Same scheme as requirementDueDate, with six distinct offsets for test cases 0 to 5 and a
	 * fallback for any other index.
	 */
	private static Timestamp testCaseDueDate(int issueIndex) {
		Calendar result = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		if (issueIndex == 0) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 1, 12, 10);
		}else if (issueIndex == 1) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 7, 10, 37);
		}else if (issueIndex == 2) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 13, 16, 7);
		}else if (issueIndex == 3) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 15, 12, 55);
		}else if (issueIndex == 4) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 22, 14, 21);
		}else if (issueIndex == 5) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 26, 17, 00);
		}else{
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 27, 13, 8);
		}
		Timestamp date = new Timestamp(result.getTimeInMillis());
		return date;
	}

	/**
	 * Same scheme again, with bug-specific offsets. For example, index 2 gives the previous month,
	 * today's day plus 9, at 14:28.
	 */
	private static Timestamp bugDueDate(int issueIndex) {
		Calendar result = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		if (issueIndex == 0) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE), 10, 47);
		}else if (issueIndex == 1) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 3, 9, 02);
		}else if (issueIndex == 2) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 9, 14, 28);
		}else if (issueIndex == 3) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 16, 12, 2);
		}else if (issueIndex == 4) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 21, 11, 46);
		}else if (issueIndex == 5) {
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 25, 15, 18);
		}else{
			result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, today.get(Calendar.DATE) + 26, 10, 34);
		}
		Timestamp date = new Timestamp(result.getTimeInMillis());
		return date;
	}


	/**
	 * Requirements use the issue type named by an application property. Summary, fix versions and
	 * creation date all come from requirementIndex, which is advanced only after those three
	 * reads.
	 */
	private MutableIssue createRequirement(Project project) {
		log.debug("Create Requirement");
		MutableIssue requirement = this.issueFactory.getIssue();
		requirement.setProjectId(project.getId());
		requirement.setIssueType(JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.requirement.name")).getGenericValue());
		requirement.setSummary(((String)this.requirementSummaries.get(this.requirementIndex)));
		requirement.setFixVersions(fixVersionsFor(project, this.requirementIndex));		
		requirement.setCreated(requirementDueDate(this.requirementIndex));
		this.requirementIndex++;
		// Original estimate stored on every requirement; the same constant is used for all of
		// them.
		long estimatedTime = 123456;
		requirement.setReporterId(this.user.getName());
		requirement.setAssigneeId(this.user.getName());
		requirement.setOriginalEstimate(estimatedTime);
		// The priority is set only when priorities exist, so randomPriorityId's empty-string
		// result is never applied.
		if (this.priorities.size() > 0) {
			requirement.setPriorityId(randomPriorityId());
		}
		// createIssue returns the stored row. The issue object is reloaded by its id and reindexed
		// so that later searches and lookups see it.
		GenericValue requirement_gv = this.issueManager.createIssue(this.user, requirement);
		MutableIssue requirement_created = this.issueManager.getIssueObject(requirement_gv.getLong("id"));
		this.issueIndexManager.reIndex(requirement_created);
		log.debug("Done");
		return requirement_created;
	}

	/**
	 * For each name, creates an option on the field for this issue and reads it back. The
	 * resulting option list replaces the field value on the not-yet-created issue.
	 */
	private static void setCustomFieldOptions(MutableIssue issue, String fieldName, List optionsNames){
		CustomField customField = JiraComponentCache.getCustomFieldManager2().getCustomFieldObjectByName(fieldName);
		List values = new ArrayList();
		String key = "";
		for (Iterator i = optionsNames.iterator(); i.hasNext();) {
			key = (String) i.next();
			SynapseUtil.createOption(customField, issue, key);
			values.add(SynapseUtil.getOption(customField, issue, key));
		}
		issue.setCustomFieldValue(customField, values);
	}
	
	
	/**
	 * Draws indexes in [0, max) until one differs from existIndex. This needs max of at least 2
	 * whenever existIndex lies in that range, or the recursion never ends.
	 */
	private static int randomOtherIndex(int existIndex, int max){
		int result = (int)(Math.random()*max);
		if (result == existIndex) {
			result = randomOtherIndex(existIndex, max);
		}
		return result;
	}
	
	private Issue createTestCase(Project project, int testCaseIndex, List requirements) {
		log.debug("Create TestCase");
	    MutableIssue testCase = issueFactory.getIssue();
	    testCase.setProjectId(project.getId());
		testCase.setIssueTypeObject(SynapseUtil.getTestCaseIssueType());
	    testCase.setSummary(((String)this.testCaseSummaries.get(testCaseIndex)));
	    testCase.setReporterId(this.user.getName());
	    testCase.setAssigneeId(this.user.getName());
	    testCase.setFixVersions(fixVersionsFor(project, testCaseIndex));
	    testCase.setCreated(testCaseDueDate(testCaseIndex));
	    if (this.priorities.size() > 0) {
	    	testCase.setPriorityId(randomPriorityId());
	    }

	    CustomField testCaseStateField = JiraComponentCache.getCustomFieldManager2().getCustomFieldObjectByName(SynapseUtil.getTestCaseStateField().getName());
	    // Starts every test case in the default state provided by ChangeSynapseTestCaseFactory.
	    testCase.setCustomFieldValue(testCaseStateField, ChangeSynapseTestCaseFactory.getDefaultFieldValue());

	    List tsNames = new ArrayList();
	    
	    // Picks a random first suite and adds one or two suites in total. When there are two, the
	    // second is guaranteed to differ from the first.
	    int index = (int)(Math.random()*this.testSuiteNames.size());
	    int count = (int)(Math.random()*2) + 1;
	    for (int i = 0; i < count; i++) {
			if (i == 0) {
				tsNames.add(this.testSuiteNames.get(index));
			}else{
				tsNames.add(this.testSuiteNames.get(randomOtherIndex(index, testSuiteNames.size())));
			}
		}

	    
	    if (!tsNames.isEmpty()) {
		    setCustomFieldOptions(testCase, SynapseUtil.getTestSuiteField().getName(), tsNames);
	    }

	    List requirementNames = new ArrayList();
	    
	    // Start index is 0 for case 0 and 2·(i−1) otherwise, so the pairs are 0–1, 0–1, 2–3, 4–5,
	    // 6–7 and 8–9. Requirements 10 and 11 are never linked from here.
	    int requirementStartIndex = 0;
	    if (testCaseIndex != 0) {	    	
	    	requirementStartIndex = (testCaseIndex - 1) << 1;
	    }
	    // Reads two entries from requirements, which must therefore hold at least 2·(i−1)+2 items.
	    for (int i = requirementStartIndex; i < (requirementStartIndex + 2); i++) {
	    	requirementNames.add(((MutableIssue)requirements.get(i)).getKey());
		}
	    
	    if (!requirementNames.isEmpty()) {
		    setCustomFieldOptions(testCase, SynapseUtil.getRequirementField().getName(), requirementNames);
	    }
	    
	    // After creation the issue is reloaded by id and reindexed, so logWorklogs' search can
	    // find it.
	    Issue i_testCase = issueManager.createIssueObject(this.user, testCase);
	    MutableIssue testCase_created = issueManager.getIssueObject(i_testCase.getId());
		this.issueIndexManager.reIndex(testCase_created);
	    log.debug("Done");
	    return testCase_created;
	}

	/**
	 * Bugs use the issue type named by an application property. Each bug links to one test case
	 * key and to the same requirement pair as the test case with its index.
	 */
	private void createBug(Project project, int bugIndex, List requirements, String testCaseKey) {
		log.debug("Create Bug");
		MutableIssue bug = this.issueFactory.getIssue();
		bug.setProjectId(project.getId());
		bug.setIssueTypeObject(JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.bug.name")));
		bug.setSummary(((String)this.bugSummaries.get(bugIndex)));
		bug.setReporterId(this.user.getName());
		bug.setAssigneeId(this.user.getName());
		bug.setFixVersions(fixVersionsFor(project, bugIndex));		
		bug.setCreated(bugDueDate(bugIndex));
		if (this.priorities.size() > 0) {
			bug.setPriorityId(randomPriorityId());
		}
		
		List testCases = new ArrayList();
		testCases.add(testCaseKey);

		if (!testCases.isEmpty()) {		
			setCustomFieldOptions(bug, SynapseUtil.getTestCaseField().getName(), testCases);
		}
		
	    List requirementNames = new ArrayList();
	    
	    // Same pairing as in createTestCase: bug 3 links requirements 4 and 5.
	    int requirementStartIndex = 0;
	    if (bugIndex != 0) {	    	
	    	requirementStartIndex = (bugIndex - 1) << 1;
	    }
	    for (int i = requirementStartIndex; i < (requirementStartIndex + 2); i++) {
	    	requirementNames.add(((MutableIssue)requirements.get(i)).getKey());
		}
	    
	    if (!requirementNames.isEmpty()) {
		    setCustomFieldOptions(bug, SynapseUtil.getRequirementField().getName(), requirementNames);
	    }

		Issue ibug = issueManager.createIssueObject(user, bug);
	    MutableIssue createdBug = issueManager.getIssueObject(ibug.getId());
		this.issueIndexManager.reIndex(createdBug);

		log.debug("Done");
	}


	
	/**
	 * Deletion runs in reverse order of setup: suites scoped to the project, then suites scoped to
	 * its category, then the global suite, then the project itself.
	 */
	public final void deleteTestProject(Project project) {
		log.debug("Delete TestProject: " + project.getKey());
		
		log.debug("Delete TestSuite by Project");
		List currentTSs = this.testSuiteService.getTestSuitesByProject(project.getKey());
		for (Iterator iterator = currentTSs.iterator(); iterator.hasNext();) {
			String currentTS = (String) iterator.next();
			this.testSuiteService.deleteTestSuite(currentTS, "Project", project.getKey(), this.user, true);
		}
		log.debug("Done");
		
		log.debug("Delete TestSuite by ProjectCategory");
		// The category is captured before the project is deleted, because afterwards it can no
		// longer be reached through the project.
		ProjectCategory projectCategory = JiraComponentCache.getProjectManager2().getProjectCategoryForProject(project);
		if (projectCategory != null) {
			currentTSs = this.testSuiteService.getTestSuitesByCategory(projectCategory.getName());
			for (Iterator iterator = currentTSs.iterator(); iterator.hasNext();) {
				String currentTS = (String) iterator.next();
				this.testSuiteService.deleteTestSuite(currentTS, "Category", projectCategory.getName(), this.user, true);
			}
			log.debug("Done");
		}
		
		log.debug("Delete TestSuite by Global");
		// The global suite is removed whenever any test project is deleted, even though
		// setupProject recreates it for each project.
		this.testSuiteService.deleteTestSuite("Regression Test", "Global", null, this.user, true);
		log.debug("Done");
		
		JiraComponentCache.getProjectService().deleteProject(this.user, JiraComponentCache.getProjectService().validateDeleteProject(this.user, project.getKey()));
		
		// The category is removed only when no other project still belongs to it.
		if (projectCategory != null) {
			Collection projectsFromCtegory = JiraComponentCache.getProjectManager2().getProjectObjectsFromProjectCategory(projectCategory.getId());
			if (projectsFromCtegory.size() == 0) {
				log.debug("Delete ProjectCategory: " + projectCategory.getName());
				this.projectManager.removeProjectCategory(projectCategory.getId());
				log.debug("Done");
			}
		}
		
		log.debug("Delete TestProject donne");
	}
	
}
