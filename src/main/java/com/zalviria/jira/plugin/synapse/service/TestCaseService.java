/*
 * Declares the test case lookups, each returning an untyped List: by requirement issue and user,
 * by project, or by several filters.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import java.util.List;

public interface TestCaseService {
	List getTestCaseByReq(Issue requirement, User user);

	List getTestCaseByProject(Project project);

	List getTestCases(List projects, List versions, List issueTypes, List labels,
			String status, String summary, String sortBy);
}
