/*
 * Declares snapshot operations that record a test case against a test run and read the snapshots
 * back. Reads can go by ids, or by keys with a start index and page size. The @Transactional
 * annotation runs each call inside an Active Objects transaction.
 */
package com.zalviria.jira.plugin.synapse.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.model.Operation;

import java.util.List;
import java.util.Map;

@Transactional
public interface TestCaseSnapshotService {
	public TestCaseSnapshot store(Issue testCase, Issue testRun);

	public List list();

	public List getByTestRunAndIds(Long testRunId, List ids);

	/**
	 * Takes the custom field names to read plus startIndex and pageSize for paging.
	 */
	public Map getByTestRunAndKeys(Long testRunId, String testCaseIdField, String testCasekeyField,
			String testCaseStatusField, String widgetIdField, int startIndex, int pageSize);

	public int getCountByTestRunAndKeysAndFieldValue(Long id, String string, String fixedIdName);

	public Map replaceParentByTestRunAndKeys(Issue parent, Operation operation);
}
