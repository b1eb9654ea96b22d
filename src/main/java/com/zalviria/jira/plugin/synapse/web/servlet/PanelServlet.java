/*
 * Answers panel requests with JSON listing the issues related to a given issue: test cases, bugs
 * or requirements, chosen by the "content" parameter. doService reads and cleans the parameters,
 * checks that the logged-in user may browse the issue, and dispatches to one of three fill
 * methods. Each fill method runs a JQL search or a key lookup, fetches one page of results sized
 * by the configured panel limit, and passes the list to fillModel. fillModel turns every issue
 * into JSON with its status, newest comment, attachments, parent breadcrumbs and, optionally,
 * Fisheye changesets. Problems are collected in an "errors" array rather than reported through
 * HTTP status codes.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.RequirementSearchService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.FisheyeService;
import com.zalviria.model.summary.IssueSummary;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class PanelServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = JiraComponentCache.getLogger(PanelServlet.class);

	/**
	 * These helper instances are created once per servlet instance and shared by all requests.
	 */
	private TestCaseSearcher testCaseUtil = new TestCaseSearcher();

	private RequirementSearchService requirementUtil = new RequirementSearchService();

	private SynapseUtil synapseUtil = new SynapseUtil();

	/**
	 * GET and POST behave the same. If a JSONException escapes doService, it is only logged, and
	 * because the write is the last step the response body stays empty.
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		try {
			doService(request, response);
		} catch (JSONException e) {
			log.error("Incorrect jSon request", e);
		}
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		try {
			doService(request, response);
		} catch (JSONException e) {
			log.error("Incorrect jSon request", e);
		}
	}

	public void doService(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, IOException {
		// startIndex is a zero-based page number, not an issue offset: with a panel limit of 10, a
		// startIndex of 2 makes the search begin at result 20.
		final int startIndex = Integer.valueOf(request.getParameter("startIndex"));
		final String content = SynapseUtil.removeBadSymbols(request.getParameter("content"));
		final String issueKey = SynapseUtil.removeBadSymbols(request.getParameter("issueKey"));
		JSONObject jSonObj = new JSONObject();
		// The errors array is created up front, so it is present in every written response, even
		// when it is empty.
		jSonObj.put("errors", new JSONArray());
		if (StringUtils.isBlank(issueKey) || StringUtils.isBlank(content)) {
			log.error("Query parameter is null");
			jSonObj.getJSONArray("errors").put("Query parameter is null");
		} else {
			final User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
			MutableIssue issue = JiraComponentCache.getIssueManager2().getIssueObject(issueKey);

			// Access is judged by the BROWSE permission on the issue looked up by key, for the
			// logged-in user.
			if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, issue, user)) {
				log.error("No permission!");
				jSonObj.getJSONArray("errors").put("No permission!");
			} else if (content.equals("tc")) {
				fillTestCaseModel(issue, startIndex, jSonObj, user);
			} else if (content.equals("bug")) {
				fillBugModel(issue, startIndex, jSonObj, user);
			} else if (content.equals("req")) {
				fillReqModel(issue, startIndex, jSonObj, user);
			}
		}

		// The JSON is written with this content type rather than a JSON type.
		response.setContentType("plain/text; charset=\"utf-8\"");
		final PrintWriter out = response.getWriter();
		out.write(jSonObj.toString());

	}

	/**
	 * Builds the "issues" array in list order and always puts it on jSonObj; a null or empty list
	 * gives an empty array.
	 */
	private void fillModel(final List<Issue> issues, final JSONObject jSonObj) throws JSONException {
		JSONArray jSonIssueArr = new JSONArray();
		JSONObject jSonIssueObj = null;
		JSONArray jSonArr = null;
		if (issues != null && !issues.isEmpty()) {
			for (int i = 0; i < issues.size(); i++) {
				jSonIssueObj = new JSONObject();
				jSonIssueObj.put("key", SynapseUtil.removeBadSymbols(issues.get(i).getKey()));
				jSonIssueObj.put("summary", SynapseUtil.htmlEncode(issues.get(i).getSummary()));
				jSonIssueObj.put("state", SynapseUtil.htmlEncode(SynapseUtil.getTestCaseStateForIssue(issues.get(i))));
				jSonIssueObj.put("issuetypecolor",
						DashboardConfig.getIssueTypeColor(issues.get(i).getIssueTypeObject().getId()));

				// "level" is the number of parents. Breadcrumbs get the previous row's key, or
				// null for the first row.
				final List parentTcs = synapseUtil.getParentList(issues.get(i));
				jSonIssueObj.put("level", parentTcs.size());
				if (parentTcs != null && !parentTcs.isEmpty()) {
					if (i == 0) {
						jSonIssueObj.put("parents", testCaseUtil.buildIssueBreadcrumbs(parentTcs, null));
					} else {
						jSonIssueObj.put("parents", testCaseUtil.buildIssueBreadcrumbs(parentTcs, issues.get(i - 1).getKey()));
					}
				}

				final List<Comment> comments = JiraComponentCache.getCommentManager2().getComments(issues.get(i));
				Comment lastComment = null;
				JSONObject comJSON = null;
				// Finds the newest comment with a linear scan; because the test uses a strict
				// before, ties keep the comment that comes first in the list.
				if (comments != null && !comments.isEmpty()) {
					lastComment = comments.get(0);
					for (int j = 1; j < comments.size(); j++) {
						if (lastComment.getCreated().before(comments.get(j).getCreated())) {
							lastComment = comments.get(j);
						}
					}
				}
				if (lastComment != null) {
					comJSON = new JSONObject();
					comJSON.put("author", SynapseUtil.htmlEncode(lastComment.getAuthorFullName()));
					comJSON.put("body", SynapseUtil.htmlEncode(lastComment.getBody()));
					// Two renderings of the same timestamp: one with a numeric zone offset and one
					// with a 12-hour clock and an am/pm marker.
					comJSON.put("isoDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(lastComment.getCreated()));
					comJSON.put("date", new SimpleDateFormat("dd/MMM/yy hh:mm aaa").format(lastComment.getCreated()));
					jSonIssueObj.put("lastComment", comJSON);
				}

				JSONObject JSONstatus = new JSONObject();
				JSONstatus.put("iconUrl", issues.get(i).getStatusObject().getIconUrl());
				JSONstatus.put("name", SynapseUtil.htmlEncode(issues.get(i).getStatusObject().getName()));

				jSonIssueObj.put("status", JSONstatus);

				jSonArr = new JSONArray();
				// Only the attachment id and raw file name are sent; the name is not HTML-encoded.
				for (Attachment att : issues.get(i).getAttachments()) {
					JSONObject jSonAttachment = new JSONObject();
					jSonAttachment.put("id", att.getId());
					jSonAttachment.put("fileName", att.getFilename());
					jSonArr.put(jSonAttachment);
				}
				jSonIssueObj.put("attachments", jSonArr);

				// Changesets are added only when Fisheye is enabled in the dashboard config. The
				// summary's description becomes author, name becomes link, title becomes message,
				// and version becomes id.
				if (DashboardConfig.isFisheyeEnabled()) {
					final List<IssueSummary> changesets = FisheyeService.getChangesetsForIssue(issues.get(i));
					JSONArray changesetsJson = new JSONArray();
					for (IssueSummary lastChangeset : changesets) {
						JSONObject redevJson = new JSONObject();
						redevJson.put("author", SynapseUtil.htmlEncode(lastChangeset.getDescription()));
						redevJson.put("link", lastChangeset.getName());
						redevJson.put("message", SynapseUtil.htmlEncode(lastChangeset.getTitle()));
						redevJson.put("id", SynapseUtil.removeBadSymbols(lastChangeset.getVersion()));
						redevJson.put("date", lastChangeset.getDate());
						changesetsJson.put(redevJson);
					}
					jSonIssueObj.put("fisheye", changesetsJson);
				}

				jSonIssueArr.put(jSonIssueObj);

			}
		}
		jSonObj.put("issues", jSonIssueArr);
	}

	/**
	 * For a bug, the test cases are fetched by the keys in its test case field, with no paging.
	 * For a requirement, a paged search finds the test cases in the same project whose requirement
	 * field contains the requirement's key. Any other type searches nothing, leaving testcases
	 * null.
	 */
	private void fillTestCaseModel(final Issue bug, final int startIndex, final JSONObject jSonObj, final User user)
			throws JSONException {
		List<Issue> testcases = null;
		if (SynapseUtil.isBug(bug.getIssueTypeObject().getId())) {
			final Collection<String> tcKeys = SynapseUtil.getStringCollectionFromCustomField(bug, SynapseUtil.getTestCaseField());
			try {
				testcases = testCaseUtil.getTestCasesByKeys(bug.getProjectObject(), tcKeys.toArray(new String[0]));
			} catch (SearchException e) {
				log.error(e);
				jSonObj.getJSONArray("errors").put(e);
			}
		} else if (SynapseUtil.isRequirement(bug.getIssueTypeObject().getId())) {
			JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
			// Sorting by issue key in ascending order keeps the pages in a stable order between
			// requests.
			queryBuilder.orderBy().issueKey(SortOrder.ASC);
			queryBuilder.where().project(bug.getProjectObject().getId());
			queryBuilder.where().and().issueType(SynapseUtil.getTestCaseIssueType().getId());
			queryBuilder.where().and().customField(SynapseUtil.getRequirementField().getIdAsLong()).in(bug.getKey());
			Query query = queryBuilder.buildQuery();
			log.debug(new StringBuilder("Query").append(query).toString());

			Long totalCount = null;
			try {
				totalCount = JiraComponentCache.getSearchProvider2().searchCount(user, query);
			} catch (SearchException e) {
				log.error(e);
				jSonObj.getJSONArray("errors").put(e);
			}

			log.debug(new StringBuilder("totalCount: ").append(totalCount).toString());

			// The page count is the ceiling of totalCount divided by the limit: 25 results with a
			// limit of 10 give 2, and the remainder of 5 raises it to 3.
			int pages = (int) (totalCount / DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
			if (totalCount % DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel") > 0) {
				pages++;
			}
			log.debug(new StringBuilder("pages: ").append(pages).toString());
			// "pages" is sent only when there is more than one page.
			if (pages > 1) {
				jSonObj.put("pages", pages);
			}
			try {
				// PagerFilter takes a start offset and a maximum count, so this fetches the page
				// selected by startIndex.
				SearchResults searchResults = JiraComponentCache.getSearchProvider2().search(user, query, new PagerFilter(startIndex * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")));
				testcases = searchResults.getIssues();
			} catch (SearchException e) {
				log.error(e);
				jSonObj.getJSONArray("errors").put(e);
			}
		}
		// The issues are sorted by parent after paging, so the reordering only affects this page.
		requirementUtil.sortIssuesByParent(testcases);
		fillModel(testcases, jSonObj);
	}

	private void fillBugModel(final Issue testcase, final int startIndex, final JSONObject jSonObj, final User user)
			throws JSONException {
		// Lists bugs in the same project whose requirement field, for a requirement, or test case
		// field, for a test case or subtest, contains this issue's key.
		List<Issue> bugs = null;
		JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project(testcase.getProjectObject().getId());
		// Only the bug issue types configured for this issue's project are matched.
		queryBuilder.where().and().issueType((String[]) SynapseUtil.getBugIssueTypeIds(testcase.getProjectObject()).toArray(new String[0]));
		CustomField cf = null;
		// The field searched depends on the panel issue's type: requirements use the requirement
		// field, and test cases and subtests use the test case field.
		if (SynapseUtil.isRequirement(testcase.getIssueTypeObject().getId())) {
			cf = SynapseUtil.getRequirementField();
		} else if (SynapseUtil.isTestCase(testcase.getIssueTypeObject().getId()) || SynapseUtil.isSubtest(testcase.getIssueTypeObject().getId())) {
			cf = SynapseUtil.getTestCaseField();
		}
		queryBuilder.where().and().customField(cf.getIdAsLong()).in(testcase.getKey());

		Query query = queryBuilder.buildQuery();
		log.debug(new StringBuilder("Query").append(query).toString());

		Long totalCount = null;
		try {
			totalCount = JiraComponentCache.getSearchProvider2().searchCount(user, query);
		} catch (SearchException e) {
			log.error(e);
			jSonObj.getJSONArray("errors").put(e);
		}

		log.debug(new StringBuilder("totalCount: ").append(totalCount).toString());

		// Same ceiling page count as in fillTestCaseModel; "pages" is sent only when there is more
		// than one page.
		int pages = (int) (totalCount / DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
		if (totalCount % DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel") > 0) {
			pages++;
		}
		log.debug(new StringBuilder("pages: ").append(pages).toString());
		if (pages > 1) {
			jSonObj.put("pages", pages);
		}
		try {
			// Fetches the page selected by startIndex, at most one limit's worth of bugs.
			SearchResults searchResults = JiraComponentCache.getSearchProvider2().search(user, query, new PagerFilter(startIndex * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")));
			bugs = searchResults.getIssues();
		} catch (SearchException e) {
			log.error(e);
			jSonObj.getJSONArray("errors").put(e);
		}
		fillModel(bugs, jSonObj);
	}

	/**
	 * Lists the requirement-type issues in the same project whose keys appear in this issue's
	 * requirement field, paged like the other panels.
	 */
	private void fillReqModel(final Issue testcase, final int startIndex, final JSONObject jSonObj, final User user)
			throws JSONException {
		List<Issue> issues = null;
		JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy().issueKey(SortOrder.ASC);
		queryBuilder.where().project(testcase.getProjectObject().getId());
		queryBuilder.where().and().issueType((String[]) SynapseUtil.getRequirementIssueTypeIds(testcase.getProjectObject(), true).toArray(new String[0]));

		Collection<String> propKeys = SynapseUtil.getStringCollectionFromCustomField(testcase, SynapseUtil.getRequirementField());
		// The keys stored in the requirement field become an issue-key IN clause.
		queryBuilder.where().and().issue().in(propKeys.toArray(new String[0]));

		Query query = queryBuilder.buildQuery();
		log.debug(new StringBuilder("Query").append(query).toString());

		Long totalCount = null;
		try {
			totalCount = JiraComponentCache.getSearchProvider2().searchCount(user, query);
		} catch (SearchException e) {
			log.error(e);
			jSonObj.getJSONArray("errors").put(e);
		}

		log.debug(new StringBuilder("totalCount: ").append(totalCount).toString());

		// Same ceiling page count; for example, 10 results with a limit of 10 give exactly 1 page
		// and no "pages" key.
		int pages = (int) (totalCount / DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
		if (totalCount % DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel") > 0) {
			pages++;
		}
		log.debug(new StringBuilder("pages: ").append(pages).toString());
		if (pages > 1) {
			jSonObj.put("pages", pages);
		}
		try {
			SearchResults searchResults = JiraComponentCache.getSearchProvider2().search(user, query, new PagerFilter(startIndex * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")));
			issues = searchResults.getIssues();
		} catch (SearchException e) {
			log.error(e);
			jSonObj.getJSONArray("errors").put(e);
		}
		// As with test cases, the requirements are sorted by parent within the fetched page before
		// they are serialized.
		requirementUtil.sortIssuesByParent(issues);
		fillModel(issues, jSonObj);
	}

}
