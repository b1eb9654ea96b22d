/*
 * Computes chart series for one version: test case counts per state, and two day-keyed series over
 * its requirements. findRequirements runs the search for the version's requirements as the
 * logged-in user, and both daily series are built from its result. Day keys are dates truncated to
 * midnight and held in TreeMaps, so the charts receive them in date order.
 */
package com.zalviria.plugin.synapse.dashboard;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.model.WorklogHist;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.time.DateUtils;

/**
 * The data that the release charts of DashboardChartFactory plot for a version: its test cases by
 * state, and the remaining hours and the coverage of its requirements (the issues of a requirement
 * type with the version as fix version) by day.
 */
public class DashboardDataService {
	private static final Logger.Log log = JiraComponentCache.getLogger(DashboardDataService.class);

	/**
	 * The number of test cases with the version as fix version in each state, in the order the
	 * Test Case State field lists the states.
	 */
	public Map getTestCaseStatusCounts(Version version) throws SearchException {
		TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
		// A LinkedHashMap keeps the state field's order for the chart, and each state costs one
		// count search.
		Map counts = new LinkedHashMap();
		for (Object state : ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap()) {
			// Each entry of the state list is itself a map whose "key" holds the state value to
			// search for.
			String value = (String) ((Map) state).get("key");
			counts.put(value, testCaseSearcher.getCountTestCaseByState(version, value).intValue());
		}
		return counts;
	}

	/**
	 * Remaining hours of the version's requirements by day: their original estimates less the work
	 * logged on them up to the end of that day. The first entry is the day the first of them was
	 * created, with nothing logged yet; the others are the days work was logged.
	 */
	public Map getRemainingHoursByDate(String versionId) {
		List<Issue> requirements = findRequirements(versionId);
		long estimate = 0;
		Map<Date, Long> loggedByDay = new TreeMap<Date, Long>();
		Date firstDay = null;
		for (Issue requirement : requirements) {
			// A requirement without an original estimate adds nothing to the total, but its
			// worklogs still count.
			if (requirement.getOriginalEstimate() != null) {
				estimate += requirement.getOriginalEstimate();
			}
			Date created = DateUtils.truncate(requirement.getCreated(), Calendar.DATE);
			if (firstDay == null || created.before(firstDay)) {
				firstDay = created;
			}
			for (Worklog worklog : JiraComponentCache.getWorklogManager2().getByIssue(requirement)) {
				// Worklog start times are cut to midnight, so several logs on one day add into one
				// entry.
				Date day = DateUtils.truncate(worklog.getStartDate(), Calendar.DATE);
				Long logged = loggedByDay.get(day);
				loggedByDay.put(day, (logged == null ? 0 : logged) + worklog.getTimeSpent());
			}
		}
		Map remainingByDate = new TreeMap();
		// With no requirements there is no first day, and the result is empty.
		if (firstDay == null) {
			return remainingByDate;
		}
		// One WorklogHist is carried through the days in ascending order, and each day's logged
		// amount is added before that day's value is read. A worklog day equal to firstDay
		// replaces the first entry.
		WorklogHist hist = new WorklogHist();
		hist.setDate(firstDay);
		hist.setEstimate(estimate);
		remainingByDate.put(hist.getDate(), hist.getRemaingEffortInhour());
		for (Map.Entry<Date, Long> entry : loggedByDay.entrySet()) {
			hist.setDate(entry.getKey());
			hist.addUsedeffort(entry.getValue());
			remainingByDate.put(hist.getDate(), hist.getRemaingEffortInhour());
		}
		return remainingByDate;
	}

	/**
	 * Coverage of the version's requirements by day, as fractions of all of them: planned are
	 * those with a test case (from the day their first test case was created), passed those whose
	 * test cases all passed (from the day their test cases were last updated). One entry per day
	 * on which either changed; empty when the version has no requirements.
	 */
	public Map getCoverageByDate(String versionId) {
		List<Issue> requirements = findRequirements(versionId);
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		List<Date> plannedDays = new ArrayList<Date>();
		List<Date> passedDays = new ArrayList<Date>();
		for (Issue requirement : requirements) {
			Date planned = null;
			Date updated = null;
			for (Object testCase : RequirementCoverageQueries.getTestCasesForRequirement(requirement, user)) {
				Date created = ((Issue) testCase).getCreated();
				if (planned == null || created.before(planned)) {
					planned = created;
				}
				// Planned takes the earliest creation time among the requirement's test cases, and
				// updated takes the latest update.
				if (updated == null || ((Issue) testCase).getUpdated().after(updated)) {
					updated = ((Issue) testCase).getUpdated();
				}
			}
			if (planned != null) {
				plannedDays.add(DateUtils.truncate(planned, Calendar.DATE));
				// Passed depends on the requirement's own test case state, and its day is that of
				// the most recent test case update. A requirement with no test case counts in the
				// denominator but never as planned or passed.
				if (ChangeSynapseTestCaseFactory.passedValue.equals(SynapseUtil.getTestCaseStateForIssue(requirement))) {
					passedDays.add(DateUtils.truncate(updated, Calendar.DATE));
				}
			}
		}
		Map coverageByDate = new TreeMap();
		List<Date> days = new ArrayList<Date>(plannedDays);
		days.addAll(passedDays);
		// Days may repeat, and the TreeMap keeps one entry per day. Values are cumulative: 4
		// requirements with planned days d1 and d2 and passed day d2 give d1 → {0.25, 0.0} and d2
		// → {0.5, 0.25}. With no requirements, days is empty and no division runs.
		for (Date day : days) {
			coverageByDate.put(day, new Double[] { countUpTo(plannedDays, day) / requirements.size(),
					countUpTo(passedDays, day) / requirements.size() });
		}
		return coverageByDate;
	}

	/**
	 * Counts the days on or before the given day; it returns a double so the divisions above give
	 * fractions rather than integers.
	 */
	private static double countUpTo(List<Date> days, Date day) {
		int count = 0;
		for (Date d : days) {
			if (!d.after(day)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The issues of a requirement type (sub-requirements too) in the version's project with the
	 * version as fix version, as the logged-in user; none for an unknown version.
	 */
	private List<Issue> findRequirements(String versionId) {
		// A versionId that is not a number throws NumberFormatException here.
		Version version = JiraComponentCache.getVersionManager2().getVersion(Long.parseLong(versionId));
		if (version == null) {
			return new ArrayList<Issue>();
		}
		List<String> typeIds = SynapseUtil.getRequirementIssueTypeIds(version.getProjectObject(), true);
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.where().project(version.getProjectObject().getId()).and().fixVersion(version.getId()).and()
				.issueType(typeIds.toArray(new String[0]));
		try {
			return JiraComponentCache.getSearchService2().search(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(),
					builder.buildQuery(), PagerFilter.getUnlimitedFilter()).getIssues();
		} catch (SearchException e) {
			log.error("Error searching the requirements of version " + versionId, e);
			return new ArrayList<Issue>();
		}
	}
}
