/*
 * Sets a test case issue's state and results custom fields from its test sessions, then stores and
 * reindexes the issue. A session with status STARTED wins; otherwise getLastActiveTestSession
 * picks the most recent PAUSED or COMPLETED session. If the chosen session has raised issues, the
 * state becomes Failed and each raised issue is linked back to the test case through
 * linkRaisedIssue. Without raised issues, the state is In Progress for a started or paused session
 * and Passed for a completed one. Each changed issue goes through dispatchIssueUpdate, which runs
 * the issue update action and reindexes.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.core.ofbiz.CoreFactory;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.action.ActionNames;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.TestSessionModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Updates the state and results fields of a test case issue from the state of
 * its test sessions.
 */
public class IssueTestStatusUpdater {
	private static final String IN_PROGRESS_STATUS = "In Progress";
    private static final String PASSED_STATUS = "Passed";
    private static final String FAILED_STATUS = "Failed";
    private static Log LOG = JiraComponentCache.getLogger(IssueTestStatusUpdater.class);

    private IssueManager issueManager = JiraComponentCache.getIssueManager2();

    /**
     * Only printed in the debug log of getLastActiveTestSession.
     */
    private Date storedDate = null;

    public final void setStoredDate(Date storedDate) {
        this.storedDate = storedDate;
    }

    /**
     * Writes nothing when the state field already equals state, so the results text keeps the
     * session name from the call that first set that state.
     */
    private static void updateTestCaseState(MutableIssue issue, String state,
            String testSessionName) {
        CustomField customTestCaseState = SynapseUtil.getTestCaseStateField();
        CustomField customTestCaseResults = SynapseUtil.getTestCaseResultsField();

        if ((issue.getCustomFieldValue(customTestCaseState) == null)
                || (!issue.getCustomFieldValue(customTestCaseState).equals(
                        state))) {
            issue.setCustomFieldValue(customTestCaseState, state);

            String resultsText = "";

            if (state.equals(FAILED_STATUS)) {
                resultsText = "com.zalviria.synapse.config.bonfire.failed";
            } else if (state.equals(IN_PROGRESS_STATUS)) {
                resultsText = "com.zalviria.synapse.config.bonfire.started";
            } else if (state.equals(PASSED_STATUS)) {
                resultsText = "com.zalviria.synapse.config.bonfire.passed";
            }

            // The chosen key is resolved with the session name as its message argument.
            resultsText = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper()
                                           .getText(resultsText,
                    testSessionName);
            issue.setCustomFieldValue(customTestCaseResults, resultsText);
        }
    }

    /**
     * If no session is STARTED, PAUSED or COMPLETED, the issue is left untouched and no update is
     * dispatched.
     */
    public final void checkTestSessionStatusByIssue2(Long issueId,
            List testSessions) {
        LOG.debug("<< checkTestSessionStatusByIssue()");

        LOG.debug("Input parameters:");
        LOG.debug("Issue Id: " + issueId);
        LOG.debug("Test Sessions: "
                + (testSessions == null ? "is null" : testSessions.size()));

        // The cast expects the issue manager to return a mutable issue object for this id.
        MutableIssue testCase = (MutableIssue) issueManager.getIssueObject(issueId);

        TestSessionModel startedTs = getStartedTestSession(testSessions);

        // A started session takes precedence over any paused or completed one, whatever their
        // change times.
        if (startedTs != null) {
            if ((startedTs.getRaisedIssues() != null)
                    && !startedTs.getRaisedIssues().isEmpty()) {
                updateTestCaseState(testCase, FAILED_STATUS,
                    startedTs.getName());

                // Each raised id must be a Long. A failure while linking one is logged inside
                // linkRaisedIssue, so the loop goes on with the rest.
                for (Object raisedIssueId : startedTs.getRaisedIssues()) {
                    linkRaisedIssue((Long) raisedIssueId, testCase);
                }
            } else {
                updateTestCaseState(testCase, IN_PROGRESS_STATUS,
                    startedTs.getName());
            }

            dispatchIssueUpdate(testCase);

            LOG.debug(">> getRequirementsByKeys()");

            return;
        }

        TestSessionModel lastAtiveTS = getLastActiveTestSession(testSessions);

        if (lastAtiveTS != null) {
            // Only PAUSED or COMPLETED sessions reach here, since getLastActiveTestSession picks
            // no other status.
            if (lastAtiveTS.getStatus().equals("PAUSED")) {
                if ((lastAtiveTS.getRaisedIssues() != null)
                        && !lastAtiveTS.getRaisedIssues().isEmpty()) {
                    updateTestCaseState(testCase, FAILED_STATUS,
                        lastAtiveTS.getName());

                    for (Object raisedIssue : lastAtiveTS.getRaisedIssues()) {
                        linkRaisedIssue((Long) raisedIssue, testCase);
                    }
                } else {
                    updateTestCaseState(testCase, IN_PROGRESS_STATUS,
                        lastAtiveTS.getName());
                }
            } else if (lastAtiveTS.getStatus().equals("COMPLETED")) {
                if ((lastAtiveTS.getRaisedIssues() != null)
                        && !lastAtiveTS.getRaisedIssues().isEmpty()) {
                    updateTestCaseState(testCase, FAILED_STATUS,
                        lastAtiveTS.getName());

                    for (Object raisedIssue : lastAtiveTS.getRaisedIssues()) {
                        linkRaisedIssue((Long) raisedIssue, testCase);
                    }
                } else {
                    updateTestCaseState(testCase, PASSED_STATUS,
                        lastAtiveTS.getName());
                }

                // Only completed sessions are passed here, after their state has been written to
                // the test case.
                TestSessionService.markUpdatedAfterComplete(lastAtiveTS);
            }

            dispatchIssueUpdate(testCase);

            LOG.debug(">> getRequirementsByKeys()");

            return;
        }
    }

    /**
     * Returns the first STARTED session in list order, or null for a null or empty list.
     */
    private static TestSessionModel getStartedTestSession(List testSessions) {
        LOG.debug("<< getStartedTS()");

        if ((testSessions == null) || testSessions.isEmpty()) {
            LOG.debug(">> getStartedTS()");

            return null;
        }

        for (Object testSession1 : testSessions) {
            TestSessionModel testSession = (TestSessionModel) testSession1;

            if (testSession.getStatus().equals("STARTED")) {
                LOG.debug(">> getStartedTS()");

                return testSession;
            }
        }

        LOG.debug(">> getStartedTS()");

        return null;
    }

    /**
     * Moves to a PAUSED or COMPLETED session whose last change is strictly later than the current
     * pick. The exception is when the current pick is COMPLETED and reports
     * isUpdatedAfterComplete; then it stays. Example: A paused at t1, B completed and updated at
     * t2, C paused at t3 picks A, then B, then refuses C, so B is returned. If B were not updated,
     * C would win. On equal times the earlier list entry stays.
     */
    private TestSessionModel getLastActiveTestSession(List testSessions) {
        LOG.debug("<< getLastAtiveTS()");

        if ((testSessions == null) || testSessions.isEmpty()) {
            LOG.debug(">> getLastAtiveTS()");

            return null;
        }

        TestSessionModel lastAtiveTS = null;

        for (Object testSession1 : testSessions) {
            TestSessionModel testSession = (TestSessionModel) testSession1;

            if ((testSession.getStatus().equals("PAUSED") || testSession.getStatus()
                                                                        .equals("COMPLETED"))
                    && (((lastAtiveTS == null)
                    || !lastAtiveTS.getStatus().equals("COMPLETED")
                    || !lastAtiveTS.isUpdatedAfterComplete())
                    && ((lastAtiveTS == null)
                    || lastAtiveTS.getLastChange().before(testSession.getLastChange())))) {
                lastAtiveTS = testSession;
            }
        }

        if (lastAtiveTS != null) {
            LOG.debug(
                "getLastAtiveTS Last test session " + lastAtiveTS.getName() +
                " status " + lastAtiveTS.getStatus() + " date " +
                lastAtiveTS.getLastChange() + " stored " + storedDate);
        }

        LOG.debug(">> getLastAtiveTS()");

        return lastAtiveTS;
    }

    /**
     * issueId is the raised issue to change and bug is the test case it came from, as the call
     * sites pass them.
     */
    private void linkRaisedIssue(Long issueId, Issue bug) {
        try {
            MutableIssue raisedByTestCase = (MutableIssue) issueManager.getIssueObject(issueId);

            CustomField customTestCase = SynapseUtil.getTestCaseField();

            // An option holding the test case key is created on the raised issue's test case
            // field, then read back to be stored as a one-element list.
            SynapseUtil.createOption(customTestCase, raisedByTestCase, bug.getKey());
            List testCaseKeys = new ArrayList();
            testCaseKeys.add(SynapseUtil.getOption(customTestCase, raisedByTestCase, bug.getKey()));

            // Existing values are kept: the test case field and the requirement field are filled
            // only when empty, and the requirement is copied from the test case.
            if (raisedByTestCase.getCustomFieldValue(customTestCase) == null) {
                raisedByTestCase.setCustomFieldValue(customTestCase,
                    testCaseKeys);
            }

            CustomField customRequirement = SynapseUtil.getRequirementField();

            if (raisedByTestCase.getCustomFieldValue(customRequirement) == null) {
                raisedByTestCase.setCustomFieldValue(customRequirement,
                    bug.getCustomFieldValue(customRequirement));
            }

            dispatchIssueUpdate(raisedByTestCase);
        } catch (Exception e) {
            LOG.error("Bug error", e);
        }
    }

    /**
     * Runs the issue update action with the issue's generic value, the issue object and the
     * logged-in user. It then reindexes the issue so searches see the new field values.
     */
    private static void dispatchIssueUpdate(MutableIssue issueObject) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("issue", issueObject.getGenericValue());
        params.put("issueObject", issueObject);
        params.put("remoteUser", JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());

        CoreFactory.getActionDispatcher().execute(ActionNames.ISSUE_UPDATE,
            params);

        SynapseUtil.reIndexIssue(issueObject);
    }
}
