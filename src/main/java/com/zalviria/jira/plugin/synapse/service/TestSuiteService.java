/*
 * Declares reading and changing operations on test suites, which are named by project key,
 * category name and suite name strings rather than by objects. Reads return untyped Lists and
 * changes return nothing.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;

import java.util.List;

public interface TestSuiteService {
	List getTestSuitesByProject(String projectKey);
	List getTestCasesByTestSuite(String testSuiteName, String searchStr, String searchENV, User remoteUser);
	List getTestSuitesByCategory(String container);
	List getTestSuitesByGlobal();
	List getTestSuitesAll();
	List getContainerByTestSuite(String testSuiteName);
	
	boolean isUpgrade();
	
	void createTestSuite(String projectKey, String categoryName, String summary);
	void updateTestSuite(String projectKey, String categoryName, String newName, String summary, User remoteUser);

	void deleteTestSuite(String projectKey, String categoryName, String summary, User remoteUser, boolean isDeleteTC);
	
	/**
	 * These three methods move a suite, identified by its source project, category and name, to a
	 * global suite, another category or another project, acting as the given user.
	 */
	void toGlobal(String fromProject, String fromCategory, String fromTestSuite, String toTestSuite, User remoteUser);
	void toCategory(String fromProject, String fromCategory, String fromTestSuite, String newCategory, User remoteUser);
	void toProject(String fromProjectKey, String fromCategoryName, String fromTestSuite, String toProjectKey, User remoteUser);
}
