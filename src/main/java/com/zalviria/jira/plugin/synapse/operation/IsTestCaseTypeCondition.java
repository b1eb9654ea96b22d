/*
 * Web fragment conditions for test case issues, shown only once Synapse is configured.
 * shouldDisplayMenu also requires the use-subtests property to be off, while shouldDisplayPanel
 * checks only the issue type. shouldDisplay, used for web fragments, takes the issue from the
 * JiraHelper context and applies the menu check.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.Map;

public class IsTestCaseTypeCondition extends AbstractJiraCondition {
	private static final Log log = JiraComponentCache.getLogger(IsTestCaseTypeCondition.class);
	private static ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();

    public static boolean shouldDisplayMenu(Issue issue) {
        // Any exception, including a null issue, leaves the result false.
        boolean displayMenu = false;
        try {
        	if (!SynapseUtil.isSynapseConfigured()) {
        		return displayMenu;
        	}
            log.debug("============="+"HasCorrectIssueTypeCondition issue type"+"============="+issue.getIssueTypeObject().getName());
            // The property is compared with on ignoring case, e.g. ON hides the menu, while off,
            // empty or null shows it for a test case.
            if(SynapseUtil.isTestCase(issue.getIssueTypeObject().getId()) && !"on".equalsIgnoreCase(SynapseUtil.getPropertyUseSubtests()))
                displayMenu = true;
            else
                displayMenu = false;
            log.debug("============="+"HasCorrectIssueTypeCondition issue type compare result"+"============="+displayMenu);
		} catch (Exception e) {
			log.error("Cannot get info if we should display menu", e);
		}
        return displayMenu;
    }
    
    /** 
     * Condition that is true for test case issues even when the use
     * subtests flag is on
     */
    public static boolean shouldDisplayPanel(Issue issue) {
        // Same pattern as shouldDisplayMenu, minus the subtests check, so with subtests on a test
        // case gets true here and false there.
        boolean displayMenu = false;
        try {
        	if (!SynapseUtil.isSynapseConfigured()) {
        		return displayMenu;
        	}
            log.debug("============="+"HasCorrectIssueTypeCondition issue type"+"============="+issue.getIssueTypeObject().getName());
            displayMenu = SynapseUtil.isTestCase(issue.getIssueTypeObject().getId());
            log.debug("============="+"HasCorrectIssueTypeCondition issue type compare result"+"============="+displayMenu);
		} catch (Exception e) {
			log.error("Cannot get info if we should display menu", e);
		}
        return displayMenu;
        
    }

	@Override
	public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
		Map map = jiraHelper.getContextParams();
		log.debug("============="+"HasCorrectIssueTypeCondition"+"============="+map);
        Issue issue = (Issue) map.get("issue");
        return shouldDisplayMenu(issue);
	}
 }
