/*
 * Admin page action that lists the operations in the shared OperationQueue and handles requests to
 * cancel one job or clear finished ones. doExecute checks the administer permission, then loads
 * all operations into jobs. It prunes every operation at 100 percent that has no finish date or
 * finished more than one day (86,400,000 ms) ago, removing it from both the queue and that list.
 * getJobs exposes the pruned list to the input view. doCancelJob and doDeleteJobComplete return
 * silently when the user lacks the permission.
 */
package com.zalviria.jira.plugin.synapse.config.action;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class JobManagementAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    private static final Log log = JiraComponentCache.getLogger(JobManagementAction.class);

    private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

    private List jobs;
    
    protected String doExecute() {
        
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to work jobs.");
            if (errorMessages == null || !errorMessages.contains(i18n.getText("com.zalviria.synapse.permission.error"))) {
                addErrorMessage(i18n.getText("com.zalviria.synapse.permission.error"));
            }
            return "permissionviolation";
        }
        
        Object objJob = null;
        OperationQueue opsMgr = OperationQueue.getInstance();
        jobs = opsMgr.getAllOperations();

        Iterator iter = jobs.iterator();
        while (iter.hasNext()) {
            objJob = iter.next();
            Operation current = (Operation) objJob;
            // Only jobs at 100 percent are aged out; queued or running ones stay whatever their
            // age.
            if (current.getPercent() == 100) {
                long diff = 0;
                Date todayDate = new Date();
                Date jobFinishedDate = current.getDateFinished();
                if (jobFinishedDate == null) {
                    // jobs without a finish date are treated as expired
                    diff = 86400001;
                } else {
                    diff = todayDate.getTime() - jobFinishedDate.getTime();
                }
                log.debug("milliseconds since job finished: " + diff);
                // if job finished more than 1 day ago, then delete it from list
                if (diff > 86400000) {
                    opsMgr.removeOperation(current.getId());
                    // Removing through the iterator keeps the traversal valid while the entry
                    // leaves jobs.
                    iter.remove();
                }
            }
        }

        return "input";
    }

    public void doCancelJob() {

        if (!isHasPermission(Permissions.ADMINISTER)) {
            return;
        }
    	
        // A missing or blank jobId is ignored.
        String jobId = request.getParameter("jobId");
        if (StringUtils.isNotBlank(jobId)) {
            OperationQueue opsMgr = OperationQueue.getInstance();
            opsMgr.cancelOperation(jobId);
        }
    }

    public void doDeleteJobComplete() {

        if (!isHasPermission(Permissions.ADMINISTER)) {
            return;
        }
    	
    	OperationQueue opsMgr = OperationQueue.getInstance();
    	opsMgr.clearFinishedOperations();
     }

    public List getJobs() {
        return jobs;
    }

    public String getActionType() {
        return "jobs";
    }

    public boolean useLegacyDashboard() {
        return SynapseUtil.useLegacyNavMenu();        
    }
}
