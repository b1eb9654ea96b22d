/*
 * Active Objects entity for the frozen copy of one test case within one test run: it points to the
 * issue by ISSUE_ID and to the run by TEST_PLAN_ID, while its field values live in FieldSnapshot
 * rows that point back to it.
 */
package com.zalviria.jira.plugin.synapse.ao.model;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * A test case as it stood when its test run was completed: one row per test case and test run,
 * with the field values in its FieldSnapshot rows.
 */
public interface TestCaseSnapshot extends Entity {

	public Long getIssueId();

	public void setIssueId(Long issueId);

	/**
	 * Column TEST_PLAN_ID: the id of the test run issue.
	 */
	public void setTestPlanId(Long testPlanId);

	public void setProjectKey(String projectKey);

	/**
	 * The number part of the test case key, e.g. 7 for "SYN-7".
	 */
	public void setIssueNum(Long issueNum);

	/**
	 * The FieldSnapshot rows whose ISSUE_SNAPSHOT_ID is this snapshot's ID.
	 */
	@OneToMany
	public FieldSnapshot[] getFieldSnapshots();
}
