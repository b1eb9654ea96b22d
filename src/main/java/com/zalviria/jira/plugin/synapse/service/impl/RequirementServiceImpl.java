/*
 * Finds requirement issues, either as a flat filtered list or as parent-child trees. The flat path
 * builds one JQL query from the requirement issue types of the chosen projects plus optional
 * filters, runs it as the logged-in user and hands the hits to IssueSorter. The tree path starts
 * from root requirements, or from a single issue, and calls buildNode and buildChildren in turn. A
 * child is either a requirement subtask or a requirement whose parent requirement field holds the
 * parent's key. One list of visited keys is passed through the whole recursion, so no issue is
 * added twice.
 */
package com.zalviria.jira.plugin.synapse.service.impl;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.ReqService;
import com.zalviria.jira.plugin.synapse.util.IssueSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequirementServiceImpl implements ReqService {
	private static final Logger.Log log = JiraComponentCache.getLogger(RequirementServiceImpl.class);
	
	/**
	 * Map keys of each tree node built by buildNode: the issue, its list of child nodes, and its
	 * depth, where roots are level 1.
	 */
	private static String issueKey = "issue";
	private static String childrenKey = "children";
	private static String levelKey = "level";
	@Override
	public List getRequirementByProject(Project project) {
		log.debug(" get Requirement by project " + project);
		// A null project leaves this list empty, which getRequirements treats as every project.
		List projects = new ArrayList();
		if(project != null) projects.add(project);
		return getRequirements(projects,null,null,null,null, null);
	}

	/**
	 * Collects the requirement issue type ids of the given projects. When the list is null or
	 * empty, it uses every project the project manager returns. Ids are appended project by
	 * project, so an id may appear once per project.
	 */
	private static List requirementIssueTypeIds(List projects) {
		List ids = new ArrayList();
		Collection<Project> projects1 = null;
		if (projects != null && projects.size()>0)
			projects1 = projects;
		else {
			projects1 = JiraComponentCache.getProjectManager2().getProjectObjects();
		}
		for(Project p: projects1){
            ids.addAll(SynapseUtil.getRequirementIssueTypeIds(p, true));
        }
		return ids;
	}

	/**
	 * Get requirements for a project or a list of projects.<br>
	 * When assigning null to parameters, they are just ignored. get all requirement then.
	 * 
	 * @param projects
	 * @param versions
	 * @param components
	 * @param assignee
	 * @param reporter
	 * @param text
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List getRequirements(List projects, List versions, List components,
			String assignee, String reporter, String text) {
		
		// Remove all nulls
		if (versions != null) versions.remove(null);
		// These removals change the caller's own lists, not copies.
		if (components != null) components.remove(null);
		if (projects != null) projects.remove(null);
		
		log.debug("Try to get requirement ");
		// The search runs as this user, so only issues that user can browse are returned.
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		
		JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
		queryBuilder.orderBy()
			.issueKey(SortOrder.ASC);

		SearchService searchService = JiraComponentCache.getSearchService2();

		List requirements = null;

		List issueTypeIds = requirementIssueTypeIds(projects);
		// With no requirement types, no search is made and an empty list comes back.
		if (issueTypeIds.size() == 0) {
			
			return new ArrayList();
		}
		// Each later where() call appends with and(), so every given filter must match together.
		// For example, two projects and one version give: issue type in the ids, project in both
		// ids, and fixVersion equal to that version name.
		queryBuilder.where()
			.issueType((String[]) issueTypeIds.toArray(new String[0]));

		if (projects != null && projects.size() > 0) {
			List ids = new ArrayList();
			for (Project p : (List<Project>) projects)
				ids.add(p.getId());
			queryBuilder.where()
				.and()
				.project((Long[]) ids.toArray(new Long[0]));
			log.debug("Add projects parameter with size " + projects.size());
		}

		if (versions != null && versions.size() > 0) {
			List fixVersions = new ArrayList();
			for (Version v : (List<Version>) versions)
				fixVersions.add(v.getName());
			queryBuilder.where()
				.and()
				.fixVersion((String[]) fixVersions.toArray(new String[0]));
			log.debug("Add version parameter with size " + versions.size());
		}
		
		// Components are passed straight through as names, so this list must hold strings; toArray
		// into String[] fails on any other element type.
		if (components != null && components.size() > 0) {
			queryBuilder.where()
				.and()
				.component((String[]) components.toArray(new String[0]));
			log.debug("Add component parameter with size " + components.size());
		}

		if (assignee != null) {
			queryBuilder.where()
				.and()
				.assignee()
				.eq()
				.string(assignee);
			log.debug("Add assignee parameter " + assignee);
		}

		if (reporter != null) {
			queryBuilder.where()
				.and()
				.reporter()
				.eq()
				.string( reporter);
			log.debug("Add reporter parameter " + reporter);
		}

		// Text is matched with like against description or summary. The sub-clause keeps that or
		// from loosening the earlier and conditions.
		if (text != null) {
			queryBuilder.where()
				.and()
				.sub()
				.description()
				.like(text)
				.or()
				.summary()
				.like(text)
				.endsub();
			log.debug("Add text parameter " + text);
		}

		PagerFilter filter = new PagerFilter();
		// A maximum of Integer.MAX_VALUE asks for every match in one page.
		filter.setMax(Integer.MAX_VALUE);
		try {
			requirements = searchService.search(user, queryBuilder.buildQuery(),
					filter).getIssues();
			log.debug("get " + requirements.size() + " requiremets from projects " + projects);
		} catch (SearchException e) {
			// A failed search is logged and gives an empty list instead of an exception.
			log.error("Error while get the test cases", e);
			requirements = new ArrayList();
		}
		// IssueSorter receives the key-ascending order from the query, and its result is what the
		// caller gets.
		if (!requirements.isEmpty()) {
			IssueSorter sorter = new IssueSorter();
			requirements = sorter.sort(requirements);
		}
		return requirements;
	}
	

	/**
	 * Get requirements for a project and version with other parameters.
	 * 
	 * @param project
	 * @param version
	 * @param component
	 * @param assignee
	 * @param reporter
	 * @param text
	 */
	@Override
	public List getRequirements(Project project, Version version,
			String component, String assignee, String reporter, String text) {
		log.debug(" Get Requirements");
		// Each single argument is wrapped in a list that stays empty when the argument is null, so
		// the list overload skips that filter.
		List projects = new ArrayList();
		if(project != null) 
			{projects.add(project);
			log.debug("Project key " + project.getKey());
			}
		List versions = new ArrayList();
		if (version != null) 
			{versions.add(version);
			log.debug("version " + version.getName());
			}
		List components = new ArrayList();
		if(component != null) 
			{components.add(component);
			log.debug("component " + component);
			}
		return getRequirements(projects, versions, components, assignee, reporter, text);
	}
	
	/**
	 * The key goes into seen before the children are built, so a child that points back to an
	 * ancestor is skipped instead of recursing forever. Children get level + 1: a root at 1 has
	 * children at 2, and their children are at 3.
	 */
	private Map buildNode(Issue issue, List seen, int level) throws SearchException {
		Map node = new HashMap();
		node.put(issueKey, issue);
		seen.add(issue.getKey());
		node.put(levelKey, new Integer(level));
		List children = buildChildren(issue,seen,level + 1);
		node.put(childrenKey, children);
		return node;
	}
	
	@Override
	public List getRequirementsBranch(Issue issue) {
		// The given issue becomes the only root, at level 1, with its whole descendant tree; null
		// is returned if any child search fails.
		ArrayList visited = new ArrayList();
		try{
		ArrayList tree = new ArrayList();
		tree.add(buildNode(issue, visited, 1));
		return tree;
		} catch (SearchException e) {
			log.error("Error gathering requirements for issue" + issue.getKey() + ": " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Builds children from two sources in order: requirement subtasks first, then requirements in
	 * the same project whose parent requirement field equals this key. A subtask gets no children.
	 * Subtasks mark themselves seen first, so an issue found both ways is added once.
	 */
	private List buildChildren(Issue issue,List seen, int level) throws SearchException {
		log.debug("Gathering branch for issue " + issue.getKey());
		List children = new ArrayList();
		if (issue.isSubTask())
			return children;
		if (seen == null)
			seen = new ArrayList();
		
		Collection<Issue> childIssues = issue.getSubTaskObjects();
		
		if (childIssues != null && childIssues.size() > 0) {
			log.debug("Found " + childIssues.size() + " subtasks");
			for(Issue i : childIssues){
				// Subtasks that are not requirements, or are already in the tree, are skipped.
				if(SynapseUtil.isRequirement(i.getIssueTypeObject().getId()) && !seen.contains(i.getKey())){
				    children.add(buildNode(i,seen,  level));
				}
			}
		}
		
		JqlQueryBuilder jql = JqlQueryBuilder.newBuilder();
		CustomField parentCF = SynapseUtil.getParentRequirementField();
		
        
        jql.where()
            .project()
            .eq(
            issue.getProjectObject().getKey());
        jql.where()
            .and()
            .issueType((String[]) SynapseUtil.getRequirementIssueTypeIds(issue.getProjectObject(),false).toArray(new String[0]));
        
        jql.orderBy().issueKey(SortOrder.ASC);
        
        // Without the parent requirement field, only subtasks form the hierarchy.
        if(parentCF != null) {
        	jql.where()
	        	.and()
	        	.customField(parentCF.getIdAsLong()).eq(issue.getKey());
	        	
			SearchProvider searchProvider = JiraComponentCache.getSearchProvider2();
			// Searches as the logged-in user with an unlimited filter, so every matching child
			// comes back in key order.
			List requirements = searchProvider.search(jql.buildQuery(),
							JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(),
							PagerFilter.getUnlimitedFilter()).getIssues();
			if(requirements != null && requirements.size() > 0){
				log.debug("Found " + requirements.size() + " child issues for " + issue.getKey());
				for(int idx = 0;idx < requirements.size();idx++) {
					Issue nextIssue = (Issue) requirements.get(idx);
					if(!seen.contains(nextIssue.getKey()))
						children.add(buildNode(nextIssue,seen,level));
				}	
			} else
				log.debug("No child issues for " + issue.getKey());
        }
		return children;	
	}
	
	@Override
	public List getRequirementsTree(Project project) {
		return getRequirementsTree(project, null);
	}
	
	@Override
	public List getRequirementsTree(Project project, Issue issue) {
		
		// Roots are the project's requirements whose parent requirement field is empty, or all of
		// its requirements when that field does not exist. A given issue's key is marked seen up
		// front and skipped as a root, so it is not shown and not expanded. seen is shared across
		// roots, so each issue sits under the first root that reaches it. Exceptions are logged
		// and null is returned.
		try{
			log.debug("Gathering tree of requirements for project" + project.getKey());
			List tree = new ArrayList();
			// Query builder to retrieve all top level requirements
			JqlQueryBuilder jql = JqlQueryBuilder.newBuilder();
			CustomField parentCF = SynapseUtil.getParentRequirementField();
			
	        
	        jql.where()
	            .project()
	            .eq(
	            project.getKey());
	        jql.where()
            .and()
            .issueType((String[]) SynapseUtil.getRequirementIssueTypeIds(project,false).toArray(new String[0]));
	        
	        jql.orderBy().issueKey(SortOrder.ASC);
	        
	        if(parentCF != null) {
		        jql
		            .where()
		            .and()
		            .customField(parentCF.getIdAsLong())
		            .isEmpty(); 
	        }
		  
			SearchProvider searchProvider = JiraComponentCache.getSearchProvider2();
			List rootRequirements = searchProvider.search(jql.buildQuery(),
							JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(),
							PagerFilter.getUnlimitedFilter()).getIssues();
			
			List seen = new ArrayList();
			if (issue != null){
				seen.add(issue.getKey());
			}
			if(rootRequirements != null){
				log.debug("found " + rootRequirements.size() + " root requirements");
				for(int idx = 0;idx < rootRequirements.size();idx++) {
					Issue nextIssue = (Issue) rootRequirements.get(idx);
					if (issue == null || !nextIssue.getKey().equals(issue.getKey())) {
					    tree.add(buildNode(nextIssue,seen, 1));
					}
				}	
			} else
				log.debug("No root requirements");
			return tree;
		} catch (Exception e) {
			log.error("Error gathering requirements for project" + project.getKey() + ": " + e.getMessage(), e);
			return null;
		}
	}
	
}
