/*
 * Links two issues, a test case, requirement or bug, by adding one issue's key as an option in a
 * custom field of the other, then redirects the browser to an issue page. doService reads the
 * type, toIssueKey and issueKey parameters and checks that both issues exist, that the user may
 * edit the toIssueKey issue and that the XSRF token is valid. Only then does it dispatch on type.
 * Every field write goes through updateCF, which checks edit permission again on the issue it
 * changes. addOtherIssueToBug calls updateCF once per related key to carry links over to a bug.
 * The redirect step runs whether or not the checks passed.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestCaseService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Perform action (Add) TC/Bug coverage
 */
public class IssuePanelAddActionServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	public static final Log log = JiraComponentCache.getLogger(IssuePanelAddActionServlet.class);

	/**
	 * GET and POST both go to doService, so either method can change issue data in the same way.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doService(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doService(request, response);
	}

	public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String type = SynapseUtil.removeBadSymbols(request.getParameter("type"));
		String toIssueKey = SynapseUtil.removeBadSymbols(request.getParameter("toIssueKey"));
		String issueKey = SynapseUtil.removeBadSymbols(request.getParameter("issueKey"));

		log.debug("add issue " + issueKey + " in issue " + toIssueKey + " type of " + type);

		// All three parameters must be non-blank before any lookup; otherwise nothing is changed
		// and only the redirect step runs.
		if(StringUtils.isNotBlank(toIssueKey) && StringUtils.isNotBlank(issueKey) && StringUtils.isNotBlank(type)) {
			
			IssueManager issueManager = JiraComponentCache.getIssueManager2();
			
			MutableIssue issue = issueManager.getIssueObject(toIssueKey);
			MutableIssue issueToUpdate = issueManager.getIssueObject(issueKey);
            
			// canEdit starts true and each failing check clears it. The checks do not return
			// early, so a single request can log several failures.
			boolean canEdit = true;
			if(issue == null || issueToUpdate == null) {
				//issue does not exists
				log.error("No issue!");
				canEdit = false;
			}
			
			if(issue != null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
			{
				log.error("No permission!");
				canEdit = false;
			}

			// The token is read from the atl_token parameter, and it is validated even when an
			// issue lookup already failed.
			if(!ComponentAccessor.getComponentOfType(XsrfTokenGenerator.class).validateToken(request, request.getParameter("atl_token")))
			{
				log.error("No XSRF token!");
				canEdit = false;
			}

			if(canEdit){
				CustomField customField = null;
				// issueToUpdate is non-null here, because canEdit is cleared whenever either
				// lookup returns null.
				IssueType issueToUpdateType = issueToUpdate.getIssueTypeObject();
				
				/* Add a Requirement or Bug to a Test Case */
				if(type.equals("tc")) {
					// For "tc", toIssueKey must be a test case. A requirement is stored in the
					// test case's requirement field. A bug receives the test case in its test case
					// field and then also the test case's requirements. Any other type changes
					// nothing.
					if(SynapseUtil.isTestCase(issue.getIssueTypeObject().getId())) {
						if(SynapseUtil.isRequirement(issueToUpdateType.getId())) {
							// Add a Requirement into a Test Case - store the Requirement in the Test Case
							customField = SynapseUtil.getRequirementField();
							if(customField != null) {
								updateCF(toIssueKey, customField, issueKey);
							}
						}
						else if(SynapseUtil.isBug(issueToUpdateType.getId())) {
							// Add a Bug into a Test Case - Add the Test Case into the Bug
							customField = SynapseUtil.getTestCaseField();
							if(customField != null) {
								updateCF(issueKey, customField, toIssueKey);
							}
							addOtherIssueToBug(issue, issueToUpdate);
						}
					}
				}
				/* Add a Test Case/Requirement to a Bug - store the Test Case/Requirement in the Bug */
				else if(type.equals("bug")) {
					// For "bug", toIssueKey must be a bug, and the field depends on the other
					// issue's type. The argument order to addOtherIssueToBug is reversed from the
					// "tc" branch, so the other issue is the source and the bug is the target.
					if(SynapseUtil.isBug(issue.getIssueTypeObject().getId())) {
						if(SynapseUtil.isTestCase(issueToUpdateType.getId()))
							customField = SynapseUtil.getTestCaseField();
						else if(SynapseUtil.isRequirement(issueToUpdateType.getId()))
							customField = SynapseUtil.getRequirementField();
						
						if(customField != null) {
							updateCF(toIssueKey, customField, issueKey);
						}
						addOtherIssueToBug(issueToUpdate, issue);
					}
				}
				/* Add a Test Case/Bug to a Requirement in Requirement Info panel - Add the Requirement in a test case or Bug */
				else if(type.equals("req")) {
					// For "req", the requirement key goes into issueKey's requirement field
					// whatever issueKey's type is. Only a bug also receives the requirement's test
					// cases.
					if(SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())) {
						customField = SynapseUtil.getRequirementField();
						if(customField != null) {
							updateCF(issueKey, customField, toIssueKey);
						}
						if(SynapseUtil.isBug(issueToUpdateType.getId())) {
							addOtherIssueToBug(issue, issueToUpdate);
						}
					}	
				}
			}
		}

		// The redirect always targets issueKey, not toIssueKey, and the panel name is chosen from
		// that issue's type.
		String page = null;
		if(StringUtils.isNotBlank(type)) {
			if(type.equals("tc")) {
				MutableIssue issue = JiraComponentCache.getIssueManager2().getIssueObject(issueKey);
				if(issue != null) {
					IssueType type1 = issue.getIssueTypeObject();
					if(type1 != null) {
						String issueTypeId = type1.getId();
						// For example, when type is "tc" and issueKey is a bug, the target becomes
						// /browse/KEY?page=com.zalviria.jira.plugin.synapse%3Atestcase_panel,
						// where %3A is a URL-encoded colon.
						if(SynapseUtil.isBug(issueTypeId))
							page = "testcase_panel";
						else if(SynapseUtil.isRequirement(issueTypeId))
							page = "testcasecoverage_panel";
					}
				}
				response.sendRedirect(request.getContextPath() + "/browse/" + issueKey + "?page=com.zalviria.jira.plugin.synapse%3A" + page);
			}
			else if(type.equals("bug")) {
				// tc_panel is the default suffix when the issue or its type cannot be read. It is
				// appended to issuecoverage4, so a requirement yields issuecoverage4req_panel.
				page = "tc_panel";
				MutableIssue issue = JiraComponentCache.getIssueManager2().getIssueObject(issueKey);
				if(issue != null) {
					IssueType type1 = issue.getIssueTypeObject();
					if(type1 != null) {
						String issueTypeId = type1.getId();
						if(SynapseUtil.isTestCase(issueTypeId))
							page = "tc_panel";
						else if(SynapseUtil.isRequirement(issueTypeId))
							page = "req_panel";
					}
				}
				response.sendRedirect(request.getContextPath() + "/browse/" + issueKey + "?page=com.zalviria.jira.plugin.synapse%3Aissuecoverage4" + page);
			}
			else if(type.equals("req")) {
				response.sendRedirect(request.getContextPath() + "/browse/" + issueKey + "?page=com.zalviria.jira.plugin.synapse%3Arequirement_panel");
			}
		} else {
			// With a blank type, the redirect goes to the plain issue page.
			response.sendRedirect(request.getContextPath() + "/browse/" + issueKey);
		}
	}

	/**
	 * Copies the requirements of a test case, or the test cases of a requirement, into the given bug.
	 */
	private void addOtherIssueToBug(MutableIssue issue, MutableIssue issueToAdd) { // issue is testcase or requirement/parent requirement
		// issue is the source and issueToAdd is the bug. A test case passes on the values of its
		// requirement field. A requirement passes on the test cases that TestCaseService finds for
		// it for the logged-in user. Any other type changes nothing.
		IssueType type = issue.getIssueTypeObject();
		CustomField customField = null;
		Collection<String> issueKeyCollection = null;
		if(SynapseUtil.isTestCase(type.getId())) {
			// Add Requirement info panel into a Bug
			customField = SynapseUtil.getRequirementField();
			issueKeyCollection = SynapseUtil.getStringCollectionFromCustomField(issue, customField);
			if(issueKeyCollection != null && !issueKeyCollection.isEmpty() && customField != null) {
				for(String requirement : issueKeyCollection) {
					// Each key goes through a separate updateCF call, so duplicates are skipped
					// and edit permission on the bug is checked once per key.
					updateCF(issueToAdd.getKey(), customField, requirement);
				}
			}
		}
		else if(SynapseUtil.isRequirement(type.getId())) {
			// Test Case info panel into a Bug
			customField = SynapseUtil.getTestCaseField();
			List<Issue> issues = null;
			TestCaseService testCaseService = ServiceFactory.getInstance().getTestCaseService();
			JiraAuthenticationContext authenticationContext = JiraComponentCache.getJiraAuthenticationContext2();
			User loggedInUser = authenticationContext.getLoggedInUser();
			
			issues = testCaseService.getTestCaseByReq(issue, loggedInUser);
			if(issues != null && !issues.isEmpty() && customField != null) {
				for(Issue is : issues) {
					updateCF(issueToAdd.getKey(), customField, is.getKey());
				}
			}
		} 
			
	}

	/**
	 * Adds the option for the given value to the custom field of the issue and saves the issue.
	 */
	private void updateCF(String issueKey, CustomField customField, String value) {
		IssueManager issueManager = JiraComponentCache.getIssueManager2();
		// The issue is looked up again by key instead of using an object held by the caller.
		MutableIssue issue = issueManager.getIssueObject(issueKey);
		// When permission is missing, the method logs and returns without telling the caller, so
		// the calling branch goes on with its other writes.
		if(!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
		{
			log.error("No permission!");
			return;
		}
		List<Option> options = (List<Option>) issue.getCustomFieldValue(customField);
		// A null value means the field is still empty, so the method starts from a new list.
		if(options == null){
			options = new ArrayList<Option>();
		}
		Option addedOption = null;
		// The option is fetched only when createOption returns true. Otherwise addedOption stays
		// null and the issue is left unchanged.
		if(SynapseUtil.createOption(customField, issue, value)){
			addedOption = SynapseUtil.getOption(customField, issue, value);
		}
		// The contains check keeps the list free of duplicates, so linking the same key twice does
		// not change the field.
		if(addedOption != null && !options.contains(addedOption)) {
			options.add(addedOption);
			issue.setCustomFieldValue(customField, options);
			try {
				// The save runs as the user returned by SynapseUtil.getAdminUser(). A failure is
				// only logged, and the request still ends with a redirect.
				SynapseUtil.updateIssue(issue, customField, options, SynapseUtil.getAdminUser());
			} catch (Exception e) {
				log.error(e);
			}
		}
	}
}
