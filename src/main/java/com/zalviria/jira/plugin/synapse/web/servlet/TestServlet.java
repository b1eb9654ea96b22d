/*
 * Loads and appends the comments kept for one test of an issue, answering with JSON. doService
 * first requires BROWSE permission on the issue, then loads the stored comment array for the issue
 * id and test key. For type "comment" it also requires COMMENT_ISSUE, appends the new entry and
 * saves the whole array back. The reply is {"comments": [...]}, {"comment": {...}} or an empty
 * object when a check fails.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.TestCommentStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Servlet loading and adding comments of a test
 * 
 */
public class TestServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	private static Logger.Log log = JiraComponentCache.getLogger(TestServlet.class);
	private TestCommentStore commentStore = new TestCommentStore();

	/**
	 * A NumberFormatException, such as an issue id too long for a long, and a JSONException are
	 * only logged, so the client may receive an empty body.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			doService(request, response);
		}
		catch (NumberFormatException | JSONException e)
		{
			log.error(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			doService(request, response);
		}
		catch (NumberFormatException | JSONException e)
		{
			log.error(e);
		}
	}

	public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
	{
		String actionType;
		String testIssueId;
		String testKey;
		JSONObject jsonResponse = new JSONObject();
		
		actionType = SynapseUtil.removeBadSymbols(request.getParameter("type"));
		testIssueId = SynapseUtil.filterNonDigits(request.getParameter("issueId"));
		testKey = SynapseUtil.removeBadSymbols(request.getParameter("test"));
		
		// When any of these conditions fails, the reply is an empty JSON object.
		if (StringUtils.isNotBlank(testIssueId) && StringUtils.isNotBlank(testKey) && hasIssuePermission(Permissions.BROWSE, testIssueId))
		{
			JSONArray data = TestCommentStore.getComments(Long.parseLong(testIssueId), testKey);
			
			// A type other than "load" or "comment" also yields an empty object, and a test with
			// no stored comments leaves "comments" out.
			if ("load".equals(actionType))
			{
				if (data != null)
				{
					jsonResponse.put("comments", data);
				}
			}
			else
			{
				if ("comment".equals(actionType) && hasIssuePermission(Permissions.COMMENT_ISSUE, testIssueId))
				{
					String comment = SynapseUtil.filterSQL(request.getParameter("text"));
					if (StringUtils.isNotBlank(comment))
					{
						JSONObject newJsonComment = new JSONObject();
						newJsonComment.put("author", SynapseUtil.filterSQL(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser().getName()));
						// Formatted in the server's default time zone as day/month/year,
						// hour:minute.
						newJsonComment.put("date", new SimpleDateFormat("dd/MM/yyyy, HH:mm").format(new Date(System.currentTimeMillis())));
						newJsonComment.put("text", comment);
						// The first comment for a test creates the array; saving writes the whole
						// list back, so stored order is posting order.
						if (data == null)
						{
							data = new JSONArray();
						}
						data.put(newJsonComment);

						TestCommentStore.saveComments(Long.parseLong(testIssueId), testKey, data);
						jsonResponse.put("comment", newJsonComment);
					}
				}
			}
		}
		PrintWriter pw = null;
		response.setContentType("plain/text; charset=\"utf-8\"");
		pw = response.getWriter();
		pw.write(jsonResponse.toString());
	}

	/**
	 * Returns false when no issue has that id, so an unknown issue fails both permission checks
	 * instead of throwing.
	 */
	private boolean hasIssuePermission(int permission, String issueId)
	{
		Issue issue = JiraComponentCache.getIssueManager2().getIssueObject(Long.valueOf(issueId));
		return issue != null && JiraComponentCache.getPermissionManager2().hasPermission(permission, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
	}
}
