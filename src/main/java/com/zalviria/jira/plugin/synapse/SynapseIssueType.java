/*
 * Maps each plugin issue type to one of the ISSUETYPE_*_KEY strings in Constants, one constant per
 * key. fromKey scans all values in declaration order and returns the first whose key equals the
 * argument. It returns null when none matches, including when the argument is null.
 */
package com.zalviria.jira.plugin.synapse;

public enum SynapseIssueType {

	ISSUE_TYPE_TEST_CASE(Constants.ISSUETYPE_TESTCASE_KEY),
	
	ISSUE_TYPE_TEST_RUN(Constants.ISSUETYPE_TESTRUN_KEY),
	
	ISSUE_TYPE_REQUIREMENT(Constants.ISSUETYPE_REQ_KEY),
	
	ISSUE_TYPE_SUB_REQUIREMENT(Constants.ISSUETYPE_SUBREQ_KEY),
	
	ISSUE_TYPE_SUB_TEST_CASE(Constants.ISSUETYPE_SUBTEST_KEY),
	
	ISSUE_TYPE_BUG(Constants.ISSUETYPE_BUG_KEY);
	
	private String key;
	
	private SynapseIssueType(String key) {
		this.key = key;
	}
	
	public final String getKey() {
		return this.key;
	}
	
	public static SynapseIssueType fromKey(String key) {
		for (SynapseIssueType sit : values()) {
			if (sit.key.equals(key)) {
				return sit;
			}
		}
		return null;
	}
	
}
