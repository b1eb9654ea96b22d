/*
 * Web fragment condition that shows an item only for issues of the test run type, once Synapse is
 * configured. Unlike the other type conditions, it reads an issue type id from the application
 * property com.zalviria.jira.plugin.synapse.testrun.name, looks that type up through the constants
 * manager, and compares type names rather than ids. shouldDisplay takes the issue from the
 * JiraHelper context.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.Map;

public class IsTestRunTypeCondition extends AbstractJiraCondition {
	private static final Log log = JiraComponentCache.getLogger(IsTestRunTypeCondition.class);
	
    public static boolean shouldDisplayMenu(Issue issue) {
        boolean displayMenu = false;
        try {
        	if (!SynapseUtil.isSynapseConfigured()) {
        		return displayMenu;
        	}
            log.debug("============="+"HasCorrectIssueTypeCondition issue type"+"============="+issue.getIssueTypeObject().getName());
            // Names are compared exactly, so an issue whose type has the same name as the
            // configured type matches even if its id differs. Any exception in this lookup, such
            // as a null result, leaves the result false.
            if(JiraComponentCache.getConstantsManager2().getIssueTypeObject(
            		JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testrun.name")).getName().equals(issue.getIssueTypeObject().getName()))
                displayMenu = true;
            else
                displayMenu = false;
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
