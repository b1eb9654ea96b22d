/*
 * Admin web action that replaces any earlier subtest-cleaning operation with a new one, then
 * redirects to the plugin configuration page. doExecute first checks the administer permission.
 * Without it, the action adds the localized permission error once and returns permissionviolation,
 * leaving the queue untouched. With it, cleanSubtests cancels any operation found under
 * "clean_subtests", wraps a new SubtestCleaner in a CleanSubtestsJob and enqueues that job in the
 * shared OperationQueue.
 */
package com.zalviria.jira.plugin.synapse.config.action;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.SubtestCleaner;

public class CleanSubtestsAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    private static final Log log = JiraComponentCache.getLogger(CleanSubtestsAction.class);

    private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

    protected String doExecute() {

        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to work jobs.");
            if (errorMessages == null || !errorMessages.contains(i18n.getText("com.zalviria.synapse.permission.error"))) {
                addErrorMessage(i18n.getText("com.zalviria.synapse.permission.error"));
            }
            return "permissionviolation";
        }
        
        log.debug("Clean subtests action called.");
        cleanSubtests();
        return getRedirect("/secure/SYNAPSEConfig.jspa");
    }

    public void cleanSubtests() {
        OperationQueue opsMgr = OperationQueue.getInstance();
        // The same string "clean_subtests" becomes the new job's name below, so a repeated request
        // cancels the earlier job before queuing another.
        Operation lastJob = opsMgr.getOperationById("clean_subtests");
        if (lastJob != null) {
            opsMgr.cancelOperation("clean_subtests");
        }
        SubtestCleaner subtestCleaner = new SubtestCleaner();
        Operation job = new CleanSubtestsJob(this, "clean_subtests", subtestCleaner);
        opsMgr.enqueueOperation(job);
    }
}
