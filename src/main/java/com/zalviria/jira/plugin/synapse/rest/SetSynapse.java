/*
 * Handles a GET on /setState that sets the test case state custom field of one issue. Both query
 * parameters are stripped of unwanted symbols first. The update only runs when both remain
 * non-empty, the issue exists, a user is logged in and that user holds edit permission on the
 * issue. Every other outcome returns the same plain-text message naming the inputs, and the reason
 * goes only to the debug log.
 */
package com.zalviria.jira.plugin.synapse.rest;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("")
public class SetSynapse {
    
    private static final Log log = JiraComponentCache.getLogger(SetSynapse.class);
    
    @GET
    @Produces({MediaType.TEXT_PLAIN})
    @Path("/setState")
    public String setIssueStateByGET(@QueryParam("issueKey") String issueKey, @QueryParam("newState") String newState) {
        newState = SynapseUtil.removeBadSymbolsLimit(newState);
        issueKey = SynapseUtil.removeBadSymbols(issueKey);
        // Default reply, returned for every rejected request.
        String returnStr = "wrong data occured for issue key "+issueKey+" and state value "+newState;
        if(!issueKey.isEmpty() && !newState.isEmpty()) {
            IssueManager im = JiraComponentCache.getIssueManager2();
            MutableIssue issue = im.getIssueObject(issueKey);
            CustomField synapseCF = SynapseUtil.getTestCaseStateField();
            JiraAuthenticationContext jac = JiraComponentCache.getJiraAuthenticationContext2();
            User loggedInUser = jac.getLoggedInUser();
            if(issue == null || loggedInUser == null) {
                log.debug(issue == null ? "issue is null" : ""+(loggedInUser == null ? " user is null" : ""));
            } else if(!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, loggedInUser)) {
                log.debug("user " + loggedInUser.getName() + " may not edit issue " + issue.getKey());
            } else {
                log.debug("Updating issue " + issue.getKey() + " by user " + loggedInUser.getName());
                SynapseUtil.updateIssue(issue, synapseCF, newState, loggedInUser);
                // Reads the field back from the same issue object after the update, so the reply
                // shows the value that object now holds.
                return "issue key is "+issue.getKey() +" AND state is "+issue.getCustomFieldValue(synapseCF);
            }
        }
        return returnStr;
    }
}
