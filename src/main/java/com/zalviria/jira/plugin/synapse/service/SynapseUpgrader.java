/*
 * Upgrades existing issues by turning field values of test cases, requirements and bugs into
 * custom field options. It can first delete and recreate the SYNAPSE project, then pages through
 * every issue created before a cutoff and handles each by issue type. Progress and cancellation go
 * through the Operation passed in: cancellation is checked between phases and before each issue,
 * and any exception ends the run with only a log entry. The stored old test suites text is cleared
 * only when the run finishes without cancellation, so that step happens only after every issue was
 * visited.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.impl.TestSuiteServiceImpl;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SynapseUpgrader {
	private static final Logger.Log log = JiraComponentCache
			.getLogger(SynapseUpgrader.class);

	/*
	 * This is the batch size for searching the issues
	 */
	private static final int PAGE_SIZE = 50;
	/**
	 * Admin user resolved once in the constructor and used for every search and issue update in
	 * the run.
	 */
	private User adminUser;
	private static String projectKey = "SYNAPSE";
	private TestProjectService upgradeHelper = null;

	public SynapseUpgrader() {
		adminUser = SynapseUtil.getAdminUser();
		upgradeHelper = new TestProjectService(adminUser);

	}

	@SuppressWarnings("unchecked")
	public final void upgrade(Operation oper, boolean needCreateProject,
			boolean needRemoveAll) {
		try {
			if (oper.isCancelled()) {
				return;
			}
			Project rtProject = JiraComponentCache.getProjectManager2()
					.getProjectObjByKey(projectKey);
			// The existing project is deleted when either flag is set, so needRemoveAll alone
			// deletes it without recreating it.
			if ((rtProject != null) && ((needRemoveAll) || (needCreateProject))) {
				upgradeHelper.deleteTestProject(rtProject);
			}
			oper.doPercent(5);
			String schemeName = null;
			// setupProject gets the automatic workflow scheme name only when a scheme of that name
			// already exists; otherwise it gets null.
			boolean workflowSchemeExists = JiraComponentCache.getWorkflowSchemeManager2().schemeExists("synapseRT Automatic Workflow Scheme");

			if (workflowSchemeExists) {
				schemeName = "synapseRT Automatic Workflow Scheme";
			}

			if (oper.isCancelled()) {
				return;
			}
			if (needCreateProject) {
				upgradeHelper.setupProject(projectKey, schemeName);
			}
			oper.doPercent(10);

			if (oper.isCancelled()) {
				return;
			}

			// Field 12 is Calendar.MINUTE, so the cutoff is one minute ahead. The count and every
			// page query then filter on the same fixed date.
			Calendar header = Calendar.getInstance();
			header.add(12, 1);
			Date now = header.getTime();

			long countIssue = countIssuesBefore(now, adminUser);
			log.debug("Search total count Issues for upgrade: " + countIssue);
			int startIndex = 0;
			List<Issue> issues = searchIssuesPage(now, startIndex, adminUser);

			int baseCompleted = issues.size();
			int num = 0;
			while ((issues != null) && (!issues.isEmpty())) {
				for (Issue issue : issues) {
					if (oper.isCancelled()) {
						return;
					}
					MutableIssue mi = JiraComponentCache.getIssueManager2()
							.getIssueObject(issue.getId());

					if (mi.getIssueTypeObject()
							.equals(SynapseUtil.getTestCaseIssueType()))

					{
						upgradeTestCase(mi);

					} else if (SynapseUtil.isRequirement(mi
							.getIssueTypeObject().getId())) {
						upgradeRequirement(mi);
					} else if (SynapseUtil
							.isBug(mi.getIssueTypeObject().getId())) {
						upgradeBug(mi);

					}

					SynapseUtil.softUpdateIssue(mi);

					// Progress is a whole percentage of the counted issues; with 120 issues, the
					// 30th gives 30 * 100 / 120 = 25.
					oper.doPercent((++num) * 100 / countIssue);
				}
				// A full page means more may follow, so the next page is fetched, and a short page
				// ends the loop. With 120 issues, pages of 50, 50 and 20 are read; with exactly
				// 100, a third, empty page is fetched and ends the loop.
				if (baseCompleted % 50 == 0) {

					startIndex += 50;

					issues = searchIssuesPage(now, startIndex, adminUser);
					baseCompleted += issues.size();
				} else {
					issues = null;
				}
			}

			if (oper.isCancelled()) {
				return;
			}
			JiraComponentCache.getApplicationProperties2().setText(
					TestSuiteServiceImpl.oldTestSuitesKey, null);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Issue> searchIssuesPage(Date now, int startIndex,
			User user) {
		JqlQueryBuilder bldrQuery = JqlQueryBuilder.newBuilder();
		bldrQuery.where().created().lt(now);

		SearchService search = JiraComponentCache.getSearchService2();
		PagerFilter pagerFilter = new PagerFilter();
		pagerFilter.setStart(startIndex);
		pagerFilter.setMax(50);
		List issues = null;
		try {
			issues = search.search(user, bldrQuery.buildQuery(), pagerFilter)
					.getIssues();
		} catch (SearchException se) {
			log.error("Search issues for param: start index - " + startIndex
					+ ", creadet date - " + now.toString() + ", user - "
					+ user.getName(), se);
		}
		return issues;
	}

	@SuppressWarnings("unchecked")
	private static long countIssuesBefore(Date now, User user) {
		JqlQueryBuilder bldrQuery = JqlQueryBuilder.newBuilder();
		bldrQuery.where().created().lt(now);

		SearchService search = JiraComponentCache.getSearchService2();
		long count = 0L;
		try {
			count = search.searchCount(user, bldrQuery.buildQuery());
		} catch (SearchException se) {
			log.error("Search issues for param: creadet date - " + now.toString()
					+ ", user - " + user.getName(), se);
		}
		return count;
	}

	/*
	 * 1. Create an option in the parent requirement field from its current
	 * value 2. Add the test cases of this requirement as options of the test
	 * case field
	 */
	@SuppressWarnings("unchecked")
	private void upgradeRequirement(MutableIssue issue) {
		log.debug("<< upgradeRequirement [" + issue.getKey() + "]");
		/*
		 * 1. Create an option from the parent requirement value
		 */
		CustomField parentCF = JiraComponentCache.getCustomFieldManager2()
				.getCustomFieldObjectByName(
						SynapseUtil.getParentRequirementField().getName());
		// Only a non-blank parent value produces an option.
		Object value = issue.getCustomFieldValue(parentCF);
		if ((value != null) && (StringUtils.isNotBlank(value.toString()))) {
			SynapseUtil.createOption(parentCF, issue, value.toString());
		}
		/*
		 * 2. Upgrade Requirement: search test cases related with this
		 * requirement
		 */
		TestCaseService tcService = ServiceFactory.getInstance()
				.getTestCaseService();
		List<Issue> testcases = tcService.getTestCaseByReq(issue, adminUser);
		if ((testcases == null) || (testcases.isEmpty())) {
			log.debug(">> upgradeRequirement");
			return;
		}
		CustomField testcaseCF = JiraComponentCache.getCustomFieldManager2()
				.getCustomFieldObjectByName(
						SynapseUtil.getTestCaseField().getName());
		value = issue.getCustomFieldValue(testcaseCF);
		// The field's current collection is added to in place, and options already in it are not
		// added again.
		Collection collect = null;
		if (value != null) {
			collect = (Collection) value;
		} else {
			collect = new ArrayList();
		}
		Option tempOp = null;
		for (Issue testcase : testcases) {
			SynapseUtil.createOption(testcaseCF, issue, testcase.getKey());

			tempOp = SynapseUtil.getOption(testcaseCF, issue, testcase.getKey());
			if (!collect.contains(tempOp)) {
				collect.add(tempOp);
			}
		}

		issue.setCustomFieldValue(testcaseCF, collect);

		// Saves without dispatching events, then puts the previous updated timestamp back on the
		// object; the caller later passes this same object to softUpdateIssue.
		Timestamp lastUpdate = issue.getUpdated();
		JiraComponentCache.getIssueManager2().updateIssue(adminUser, issue,
				EventDispatchOption.DO_NOT_DISPATCH, false);
		issue.setUpdated(lastUpdate);
		log.debug(">> upgradeRequirement");
	}

	private void upgradeTestCase(MutableIssue mi) {
		/*
		 * 0.Set status for testcase
		 */
		CustomField tcStatusCF = JiraComponentCache.getCustomFieldManager2()
				.getCustomFieldObjectByName(
						SynapseUtil.getTestCaseStateField().getName());
		Object tcStatusVal = mi.getCustomFieldValue(tcStatusCF);

		// Only an empty or blank state gets the default, so states already set are kept.
		if ((tcStatusVal == null)
				|| (StringUtils.isBlank(tcStatusVal.toString()))) {
			mi.setCustomFieldValue(tcStatusCF,
					ChangeSynapseTestCaseFactory.getDefaultFieldValue());
		}
		/*
		 * 1. Split custom field requirement
		 */
		CustomField requiCF = JiraComponentCache.getCustomFieldManager2()
				.getCustomFieldObjectByName(
						SynapseUtil.getRequirementField().getName());
		createOptionsFromField(mi, requiCF);
	}

	private static void createOptionsFromField(MutableIssue mi, CustomField field)
    {
	       // Each string value becomes an option on the same field for this issue; a null or empty
	       // list does nothing.
	       List values = (List)SynapseUtil.getStringCollectionFromCustomField(mi, field);
	       if ((values == null) || (values.isEmpty()))
	         return;
	       for (String value : (List<String>) values)
	       {
	    	   SynapseUtil.createOption(field, mi, value);
	       }
    }

	/**
	 * Bugs get options on both the test case and the requirement fields, using the same conversion
	 * as test cases.
	 */
	private void upgradeBug(MutableIssue mi) {
		CustomField tcCF = JiraComponentCache.getCustomFieldManager2().getCustomFieldObjectByName(
				SynapseUtil.getTestCaseField().getName());
		createOptionsFromField(mi, tcCF);
		tcCF = JiraComponentCache.getCustomFieldManager2().getCustomFieldObjectByName(
				SynapseUtil.getRequirementField().getName());
		createOptionsFromField(mi, tcCF);
	}
}
