/*
 * Web fragment condition that shows an item only for issues of the subtest type, and only once
 * Synapse is configured. shouldDisplay takes the issue from the JiraHelper context parameters
 * under the key issue and hands it to the static shouldDisplayMenu, which callers can also use
 * directly.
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

public class IsSubtestTypeCondition extends AbstractJiraCondition {
	private static final Log log = JiraComponentCache.getLogger(IsSubtestTypeCondition.class);
    
    public static boolean shouldDisplayMenu(Issue issue) {
        // Starts false, so an unconfigured Synapse or any exception in the checks, including a
        // null issue, hides the item.
        boolean displayMenu = false;
        try {
        	if (!SynapseUtil.isSynapseConfigured()) {
        		return displayMenu;
        	}
            log.debug("============="+"HasCorrectIssueTypeCondition issue type"+"============="+issue.getIssueTypeObject().getName());
            if(SynapseUtil.isSubtest(issue.getIssueTypeObject().getId()))
                displayMenu = true;
            else
                displayMenu = false;
            log.debug("============="+"HasCorrectIssueTypeCondition issue type compare result"+"============="+displayMenu);
		} catch (Exception e) {
			log.error("Cannot get info if we should display menu", e);
		}
        return displayMenu;
    }
	public boolean shouldDisplay(User user, JiraHelper jiraHelper) {
		// The user argument is not consulted; only the issue in the context decides.
		Map map = jiraHelper.getContextParams();
		log.debug("============="+"HasCorrectIssueTypeCondition"+"============="+map);
		Issue issue = (Issue) map.get("issue");
		return shouldDisplayMenu(issue);
	}

}
