/*
 * Answers autocomplete requests from issue pickers with plain-text lines of the form key|label.
 * doService checks login, license and browse permission, then builds the list of project ids and
 * the list of allowed issue type ids for the requested context. It runs summary, description and
 * project-key-prefix searches through IssueSearcher and merges the results, skipping issues that
 * are already listed. When the key-prefix search finds nothing, it probes exact keys built from
 * the query instead. validateString shortens labels around the query, and checkIssueByType filters
 * probed issues by the allowed types.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.IssueSearcher;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AutoCompleteServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private Logger.Log log = JiraComponentCache.getLogger(AutoCompleteServlet.class);
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
    
    /**
     * Accepted values of the contextOf parameter; any other value leaves the allowed type list
     * empty.
     */
    private static final String defectCoverageContext = "defectcoverage";
    private static final String testCaseContext = "testcase";
    private static final String requirementContext = "requirement";
    private static final String parentRequirementContext = "parentRequirement";
    
    /**
     * The injected license storage manager is used only for the license check in doService.
     */
    public AutoCompleteServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
        this.licenseStorageManager = licenseStorageManager;
    }

    /**
     * GET and POST are handled identically.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
      doService(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
      doService(req, resp);
    }

    /**
     * Every early return below leaves the response body empty, so the client gets an empty reply
     * rather than the No Match line.
     */
    public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	
    	User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
    	IssueManager issueManager = JiraComponentCache.getIssueManager2();
    	
    	if (user == null) {
    		log.error("User not logged!");
    		return;
    	}
    	
    	// The license is checked before any parameter is read; a failed check also ends with an
    	// empty body.
    	if (!SynapseUtil.validateCustomFieldLicense(new ArrayList(), licenseStorageManager)) {
            log.error("License invalid!");
            return;
        }
    	// projectId is a comma-separated list, and a missing parameter gives null, which later
    	// means all projects. Only the first entry is checked for browse permission here, and it
    	// is parsed with Long.parseLong as given, unlike the later entries, which are first
    	// reduced to digits.
    	String[] projectIdStr = StringUtils.split(request.getParameter("projectId"), ",");
    	if (projectIdStr != null && projectIdStr.length > 0) {
    		if (!JiraComponentCache.getPermissionManager2()
    				.hasPermission(com.atlassian.jira.security.Permissions.BROWSE, JiraComponentCache.getProjectManager2().getProjectObj(Long.parseLong(projectIdStr[0])), user)) {
    			log.error("No permission!");
        		return;
    		}
    	}
		log.debug("Auto complete request started");
        // The query is cleaned by removeBadSymbols before use, and a blank result stops the
        // request.
        String query = SynapseUtil.removeBadSymbols(request.getParameter("q"));
        if (StringUtils.isBlank(query)) {
        	log.debug("No query for auto complete");
        	return;
        }
        log.debug("Search value: " + query);
        

        String contextOf = SynapseUtil.removeBadSymbols(request.getParameter("contextOf"));
        if (StringUtils.isBlank(contextOf)) {
        	log.error("Query parametr contextOf in null");
        	return;
        }
        log.debug("contextOf: " + contextOf);
        
        // The issue parameter names the issue being edited; it is consulted only in the testcase
        // context, where a null issue is allowed.
        String issueKey = SynapseUtil.removeBadSymbols(request.getParameter("issue"));
        Issue currentIssue = issueManager.getIssueObject(issueKey);
        
        log.debug("issue: " + issueKey);
        List<Long> projectIdList = new ArrayList<Long>();
        String id = null;
        // Each entry is reduced to its digits and blank results are dropped, so "10,x" yields only
        // 10. Without projectId, every project from the project manager is used.
        if (projectIdStr != null && projectIdStr.length > 0 ) {
        	for (int i = 0; i < projectIdStr.length; i++) {
        		log.debug("Filling project ids " + projectIdStr[i]);
            	if (StringUtils.isNotBlank(id = SynapseUtil.filterNonDigits(projectIdStr[i]))) {
            		projectIdList.add(Long.valueOf(id));
            	}
            }
        } else {
        	log.debug("Get all project for context");
        	for (Project proj : JiraComponentCache.getProjectManager2().getProjectObjects()) {
        		projectIdList.add(proj.getId());
        	}
        }
        if (projectIdList.isEmpty()) {
        	log.debug("No projects in context");
        	return;
        }
        IssueSearcher searcher = new IssueSearcher();
        
        List<String> issueTypes = new ArrayList<String>();
        
        // Allowed type ids depend on the context: bug types per project, test case or subtest
        // types, or requirement types per project, with the flag true for requirement and false
        // for parentRequirement. Ids repeated across projects are kept twice.
        if (contextOf.equals(defectCoverageContext)) {
        	for (Long prId : projectIdList) {
        		issueTypes.addAll(SynapseUtil.getBugIssueTypeIds(JiraComponentCache.getProjectManager2().getProjectObj(prId)));
        	}        	
        } else if (contextOf.equals(testCaseContext)) {
        	// The test case type is offered unless subtests are enabled and the current issue is a
        	// bug; the subtest type is always offered in this context.
        	if (!SynapseUtil.isUseSubtests() || currentIssue == null || !SynapseUtil.isBug(currentIssue.getIssueTypeObject().getId())) {
        		issueTypes.add(SynapseUtil.getTestCaseIssueType().getId());
        	}
        	issueTypes.add(SynapseUtil.getSubtestIssueType().getId());
        } else if(contextOf.equals(requirementContext)) {
        	for (Long prId: projectIdList) {
            	issueTypes.addAll(SynapseUtil.getRequirementIssueTypeIds(JiraComponentCache.getProjectManager2().getProjectObj(prId),true));
        	}
        } else if(contextOf.equals(parentRequirementContext)) {
        	for (Long prId: projectIdList) {
            	issueTypes.addAll(SynapseUtil.getRequirementIssueTypeIds(JiraComponentCache.getProjectManager2().getProjectObj(prId),false));
        	}
        }

		// The summary and description searches each return at most 3 issues. The same filter is
		// widened to the configured field limit only afterwards, for the key-prefix search.
		PagerFilter pagerFilter = new PagerFilter();
		pagerFilter.setMax(3);

		List<Issue> summaryMatch = new ArrayList<Issue>();
		List<Issue> descirptionMatch = new ArrayList<Issue>();
		List<Issue> idMatch = new ArrayList<Issue>();
		try {
			summaryMatch.addAll(searcher.searchBySummary(projectIdList, issueTypes, query, pagerFilter, null));

			descirptionMatch.addAll(searcher.searchByDescription(projectIdList, issueTypes, query, pagerFilter, null));

			List<Long> projectIdListMatch = new ArrayList<Long>();
			Issue exampleIssueMatch = null;
			for (Long projectId : projectIdList) {
				String key = JiraComponentCache.getProjectManager2().getProjectObj(projectId).getKey();
				// A project matches when its key starts with the upper-cased query, so "ab"
				// selects AB and ABC but not XAB. A query holding a full key such as ABC-1 never
				// matches here, because no project key starts with it, so such queries reach the
				// partial-issue lookup below.
				if (key.startsWith(StringUtils.upperCase(query))) {
					projectIdListMatch.add(projectId);
				}
			}
			
			if (!projectIdListMatch.isEmpty()) {
				pagerFilter.setMax(DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"));
				/*
				 * If we have projects matches "query", then search for
				 * possible completion will be performed
				 */
				List<Issue> prefIssueMatch = searcher.searchAll(projectIdListMatch, issueTypes, pagerFilter, null);
				// From the matching projects' issues, only those whose own key also begins with
				// the upper-cased query are kept; for query "ab" that includes ABC-7.
				for (Issue issueMatch : prefIssueMatch) {
					exampleIssueMatch = issueMatch;
					String key = exampleIssueMatch.getKey();
					if (key.startsWith(StringUtils.upperCase(query))) {
						idMatch.add(exampleIssueMatch);
					}
				}
			}
		} catch (SearchException e) {
			log.error("Error while search test case", e);
		}
        
        
        // Each line is key|label ended by CRLF; result counts only the summary and description
        // lines written.
        StringBuffer output = new StringBuffer();
        int result = 0;
        
        if (!summaryMatch.isEmpty()) {
        	for (Issue issue: summaryMatch) {
        		// Labels are HTML-encoded first and then cut by validateString.
        		output.append(SynapseUtil.removeBadSymbols(issue.getKey())).append("|").append("Summary: " + validateString(SynapseUtil.htmlEncode(issue.getSummary()),query)).append("\r\n");
            	result++;
        	}
        }
        if (!descirptionMatch.isEmpty()) {
        	for (Issue issue: descirptionMatch) {
        		// Description hits already listed by the summary search are skipped and not
        		// counted.
        		if (!summaryMatch.contains(issue)) {
        			output.append(SynapseUtil.removeBadSymbols(issue.getKey())).append("|").append("Description: " + validateString(SynapseUtil.htmlEncode(issue.getDescription()),query)).append("\r\n");
        			result++;
        		}
        	}
        }
        
        if (!idMatch.isEmpty()) {
        	// The loop runs min(idMatch.size(), limit - result) times: with limit 10, 2 summary
        	// lines and 8 id hits it runs 8 times, and with result at or above the limit it does
        	// not run. Skipped duplicates still use up a slot, and lines added here do not raise
        	// result.
        	for (int i = 0; i < (idMatch.size() < DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field") - result ? idMatch.size() : DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field") - result);i++){
        		Issue issue = idMatch.get(i);
        		if (!summaryMatch.contains(issue) && !descirptionMatch.contains(issue)) {
        			// Key-prefix lines carry the summary and the key, joined by ~!~.
        			output.append(SynapseUtil.removeBadSymbols(issue.getKey())).append("|").append(validateString(SynapseUtil.htmlEncode(issue.getSummary()),query) + "~!~Key: " + SynapseUtil.removeBadSymbols(issue.getKey())).append("\r\n");
        		}
        	}
        }
        
        // This fallback handles queries that name a key directly. The text before the first dash
        // is looked up as a project key ignoring case, so abc-1 tries project ABC, and a query
        // without a dash is used whole.
        if (idMatch.isEmpty()) {
        	log.debug("Working on partial issues");
        	String[] partsOfIssue = query.split("-");
        	if (partsOfIssue != null && partsOfIssue.length > 0) {
        		log.debug("Project: "+partsOfIssue[0]);
        		Project project = JiraComponentCache.getProjectManager2().getProjectObjByKeyIgnoreCase(partsOfIssue[0]);
        		if (project != null) {
        			log.debug("Project found");
        			List<Issue> listofIssues = new ArrayList<Issue>();
        			// The exact upper-cased key is tried first, then keys with one more digit
        			// appended, so abc-1 probes ABC-1 and ABC-10 to ABC-19. Each candidate must
        			// have an allowed type, lie in a context project and be browsable by the user.
        			Issue exactIssue = issueManager.getIssueObject(query.toUpperCase());
        			log.debug("Checking issue " + query);
        			if (exactIssue != null && checkIssueByType(exactIssue, issueTypes) && projectIdList.contains(exactIssue.getProjectObject().getId())
        					&& JiraComponentCache.getPermissionManager2().hasPermission(com.atlassian.jira.security.Permissions.BROWSE, exactIssue, user)) {
        				log.debug("Issue found and validated : " + exactIssue.getKey());
        				listofIssues.add(exactIssue); //filled with existing issue        				
        			}
        			// keys that continue the query with one more digit
        			for (int j = 0; j < 10; j++) {
        				String ist = query + j;
        				Issue issue = issueManager.getIssueObject(ist.toUpperCase());
        				log.debug("Checking possible issues " + ist);
        				if (issue != null && checkIssueByType(issue, issueTypes) && projectIdList.contains(issue.getProjectObject().getId())
        						&& JiraComponentCache.getPermissionManager2().hasPermission(com.atlassian.jira.security.Permissions.BROWSE, issue, user)) {
        					log.debug("Issue found and validated : " + issue.getKey());
        					listofIssues.add(issue);
        				}
        			}
        			// Output is capped the same way as above, at min(candidates, limit - result),
        			// and duplicates of earlier lines are skipped inside the cap.
        			for (int i = 0; i < (listofIssues.size() < DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field") - result ? listofIssues.size() : DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field") - result); i++) {
        				Issue is = listofIssues.get(i);
        				log.debug("Adding issue to response" + is.getKey());
        				if (!summaryMatch.contains(is) && !descirptionMatch.contains(is)) {
        					output.append(SynapseUtil.removeBadSymbols(is.getKey())).append("|").append(validateString(SynapseUtil.htmlEncode(is.getSummary()),query) + "~!~Key: " + SynapseUtil.removeBadSymbols(is.getKey())).append("\r\n");
        				}
        			}
        		}
        	}
        }
        
        // An empty reply becomes a single line with an empty key and the label No Match.
        if (output.length() == 0) {
        	output.append("").append("|").append("No Match");
        }
        
       log.debug("Writing response");
       
        response.setContentType("plain/text; charset=\"utf-8\"");
        PrintWriter out = response.getWriter();
        out.write(output.toString());
        log.debug("Servled finished autocomplete - now client's part");
    }
    
    /**
     * Returns true when the issue's type id equals one of the allowed ids. An issue without a
     * type, or an empty type list, gives false.
     */
    private boolean checkIssueByType(Issue issue, List<String> types) {
    	if (issue.getIssueTypeObject() == null) {
    		return false;
    	}
    	for (String issueTypeId : types) {
    		if (issue.getIssueTypeObject().getId().equals(issueTypeId)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Shortens labels longer than 20 characters. If the query is absent (case-sensitive, searched
     * in the encoded text), it returns the first 20 characters plus "...". Otherwise it returns at
     * most 20 characters from the first match, wrapped in "... " and "...". For a 30-character
     * label with the query at index 15, the result is "... " plus characters 15 to 29 plus "...".
     */
    private String validateString(String in, String query) {
    	if (in.length() > 20) {
    			if (in.indexOf(query) == -1) {
    				return in.substring(0, 20) + "...";
    			} else {
    				return "... " + in.substring(in.indexOf(query), in.length() < in.indexOf(query) + 20 ? in.length() : in.indexOf(query) + 20) + "...";
    			}
    	}
    	return in;
    }
    
}
