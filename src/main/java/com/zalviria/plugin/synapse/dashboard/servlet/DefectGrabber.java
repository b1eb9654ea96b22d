/*
 * Returns, as JSON, the defects linked to one issue named by the "key" parameter: its key and
 * summary, a "pages" value and one page of bug issues, each with status, attachments and, when
 * enabled, Fisheye changesets. For a test case with the subtests property "on", bugs of the test
 * case and all its subtests are fetched together; otherwise bugs are looked up by the issue key
 * alone. An unknown key, or an issue the user cannot browse, yields an empty JSON object. doGet
 * and doPost both delegate to doService.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.BugService;
import com.zalviria.jira.plugin.synapse.service.FisheyeService;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DefectGrabber extends HttpServlet {

	private static final long serialVersionUID = 2563269813806334256L;
	private static Logger.Log log = JiraComponentCache.getLogger(DefectGrabber.class);

	private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A JSONException is only logged, and no body is written in that case.
		try {
			doService(request, response);
		} catch (JSONException e) {
			log.error(e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Same handling as doGet, so both HTTP methods accept the same parameters.
		try {
			doService(request, response);
		} catch (JSONException e) {
			log.error(e);
		}
	}

	/**
	 * Reads the issue key and page index, checks browse permission, fetches one page of bugs for
	 * the issue, and serialises them with HTML-encoded text fields.
	 */
	public void doService(HttpServletRequest request, HttpServletResponse response)
			throws JSONException, IOException {
	        String testCaseKey = request.getParameter("key");
            String type = request.getParameter("type");
            // The page index goes through filterNonDigits before Integer.valueOf; a blank result
            // means page 0.
            String startIndexRequest = SynapseUtil.filterNonDigits(request.getParameter("startIndex"));
            int startIndex = 0;
            if (StringUtils.isNotBlank(startIndexRequest)) {
            	startIndex = Integer.valueOf(startIndexRequest);
            }

            log.debug("[DefectGrabber] query issue key is:" + testCaseKey);
            log.debug("[DefectGrabber] query issue type is:" + type);

            // Set when the user lacks browse permission on the issue; the data section below is
            // then skipped and the empty object is returned.
            boolean ignorePermission = false;
            MutableIssue issue = null;
            if (StringUtils.isNotBlank(testCaseKey)) {
            	issue = JiraComponentCache.getIssueManager2().getIssueObject(testCaseKey);
            }
            if (issue != null) {
                PermissionManager permMgr = JiraComponentCache.getPermissionManager2();
                JiraAuthenticationContext authContext = JiraComponentCache.getJiraAuthenticationContext2();
                if(!permMgr.hasPermission(Permissions.BROWSE, issue,authContext.getLoggedInUser())){
                    log.error("No permission!");
                    ignorePermission = true;
                }
            }


            JSONObject returnObject = new JSONObject();
            if (issue != null && !ignorePermission) {
            	returnObject.put("key", SynapseUtil.removeBadSymbols(issue.getKey()));
            	// Key and summary are escaped for embedding in HTML on the client, with double
            	// quotes turned into &quot;.
            	returnObject.put("summary", SynapseUtil.htmlEncode(issue.getSummary().replaceAll("\"", "&quot;")));
            	// defect data
            	log.debug(">>add bugs");
                BugService vs = new BugService();
                Map bugList = null;
                try {
				// Subtest grouping applies only when the issue is of the test-case type and the
				// subtests property is exactly "on".
				if (SynapseUtil.isTestCase(issue.getIssueTypeObject().getId())
						&& "on".equals(SynapseUtil.getPropertyUseSubtests())) {
					List subtests = null;
					com.zalviria.jira.plugin.synapse.service.TestCaseSearcher tcSearcher = new com.zalviria.jira.plugin.synapse.service.TestCaseSearcher();
					JiraComponentCache.getIssueManager2();
					User usr = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
					// A failed subtest search is logged and the bug lookup continues with the test
					// case's own key only.
					try {
						subtests = tcSearcher.getSubtests2(issue, usr);
					} catch (SearchException e) {
						log.error("Error searching subtests for tc="+testCaseKey);
					}
					// The test case key comes first, followed by each subtest key, and all are
					// searched in the test case's project.
					List<String> keys = new ArrayList<String>();
					keys.add(testCaseKey);
					if (subtests != null && !subtests.isEmpty()) {
						Issue subtest;
						for (Object o : subtests) {
							subtest = (Issue)o;
							keys.add(subtest.getKey());
						}
					}

					// Both lookups page with offset = page × panel limit, e.g. page 2 with a limit
					// of 5 starts at result 10.
					bugList = vs.getBugByTCAndSubtests(issue.getProjectObject(), keys
							.toArray(new String[keys.size()]), startIndex
							* DashboardConfig
									.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"), DashboardConfig
							.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));

				} else {
						// The key is passed through filterSQL before the lookup by issue key.
						bugList = vs.getBugByIssueKey(SynapseUtil.filterSQL(issue.getKey()), startIndex
							* DashboardConfig
									.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"), DashboardConfig
							.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
				}
				} catch (SearchException e) {
					// On a search failure bugList stays null, so the response carries an empty
					// "issues" array and no "pages".
					log.error(e);
				}
				List<Issue> bugs = null;
				if (bugList != null) {
						Object bugsObj = bugList.get("issues");
						if (bugsObj != null) {
								bugs = (List<Issue>) bugsObj;
						}
						Object pages = bugList.get("pages");
						if (pages != null) {
								returnObject.put("pages", pages.toString());
						}
				}

        		// Each bug becomes an object with key, summary, status icon and name, and
        		// attachment ids with file names, all text fields HTML-encoded.
        		JSONArray bugIssueArray = new JSONArray();
        		JSONObject bugIssueObject = null;
            	if (bugs != null) {
    				for (Issue i : bugs) {
    					bugIssueObject = new JSONObject();
    					bugIssueObject.put("key", SynapseUtil.removeBadSymbols(i.getKey()));
    					bugIssueObject.put("summary", SynapseUtil.htmlEncode(i.getSummary().replaceAll("\"", "&quot;")));
    					JSONObject statusObject = new JSONObject();
    					statusObject.put("iconUrl", SynapseUtil
    							.htmlEncode(i.getStatusObject().getIconUrl()));
    					statusObject.put("name", SynapseUtil.htmlEncode(i.getStatusObject().getName()));
    					bugIssueObject.put("status", statusObject);
    					JSONArray attachmentArray = new JSONArray();
    					for (Attachment attachment : i.getAttachments()) {
    						JSONObject attachmentObject = new JSONObject();
    						attachmentObject.put("id", attachment.getId());
    						attachmentObject.put("fileName", SynapseUtil.htmlEncode(attachment.getFilename()));
    						attachmentArray.put(attachmentObject);
    					}
    					bugIssueObject.put("attachments", attachmentArray);

    					// Changesets are added only when Fisheye is enabled; author, link and
    					// message come from the summary's description, name and title, and id and
    					// date are copied as they are.
    					if (DashboardConfig.isFisheyeEnabled()) {
    						List<com.zalviria.model.summary.IssueSummary> fish = FisheyeService.getChangesetsForIssue(i);
    						JSONArray fishlist = new JSONArray();
    						for (com.zalviria.model.summary.IssueSummary changeset : fish) {
    								JSONObject fisheyeData = new JSONObject();
    								fisheyeData.put("author", SynapseUtil.htmlEncode(changeset
    												.getDescription()));
    								fisheyeData.put("link", SynapseUtil.htmlEncode(changeset
    												.getName()));
    								fisheyeData.put("message", SynapseUtil
    												.htmlEncode(changeset.getTitle()));
    								fisheyeData.put("id", changeset.getVersion());
    								fisheyeData.put("date", changeset.getDate());
    								fishlist.put(fisheyeData);

    						}
    						bugIssueObject.put("fisheye", fishlist);
    					}

    					bugIssueArray.put(bugIssueObject);
    				}
            	}
				returnObject.put("issues", bugIssueArray);
            }
			// The object is written for every outcome, including the empty object for an unknown
			// or hidden issue.
			response.setContentType("plain/text; charset=\"utf-8\"");
            PrintWriter out = response.getWriter();
			out.write(returnObject.toString());
	}


}
