/*
 * Web fragment condition that shows an item only for issues of the requirement type, and only once
 * Synapse is configured. The static shouldDisplayMenu holds the check so it can be called directly
 * with an issue, while shouldDisplay takes the issue from the context map under the key issue.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.web.Condition;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.Map;

public class IsRequirementTypeCondition implements Condition {
	private static final Log log = JiraComponentCache.getLogger(IsRequirementTypeCondition.class);

    public static boolean shouldDisplayMenu(Issue issue) {
        // An unconfigured Synapse gives false, and so does any exception, such as one raised by a
        // null issue.
        boolean displayMenu = false;
        try {
        	if (!SynapseUtil.isSynapseConfigured()) {
        		return displayMenu;
        	}
            log.debug("============="+"HasCorrectIssueTypeCondition issue type"+"============="+issue.getIssueTypeObject().getName());
            if (SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())){
                displayMenu = true;
            }
            else {
                displayMenu = false;
            }
            log.debug("============="+"HasCorrectIssueTypeCondition issue type compare result"+"============="+displayMenu);
		} catch (Exception e) {
			log.error("Cannot get info if we should display menu", e);
		}
        return displayMenu;
    }

    /**
     * No parameters are read.
     */
    public void init(Map params) {
        // do nothing
    }

    public boolean shouldDisplay(Map map) {
        log.debug("============="+"HasCorrectIssueTypeCondition"+"============="+map);
        Issue issue = (Issue) map.get("issue");
        return shouldDisplayMenu(issue);
    }
}
