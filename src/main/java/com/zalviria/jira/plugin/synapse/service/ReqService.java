/*
 * Declares requirement lookups by project and by filters such as statuses, version, summary,
 * description and parent. It also declares lookups for requirement trees and for a single branch
 * under a requirement.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;

import java.util.List;

public interface ReqService {
	
	List getRequirementByProject(Project currentProject);
	
	List getRequirements(List projects, List issueTypes, List statuses, String summary, String description, String parent);
	
	List getRequirements(Project project, Version fixFor, String summary, String description, String cf, String parent);
	
	List getRequirementsBranch(Issue reqIssue);

	List getRequirementsTree(Project project);
	
	List getRequirementsTree(Project project, Issue parent);
	
}
