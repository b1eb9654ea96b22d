/*
 * Keeps the test suite names defined globally, per project category and per project. It also keeps
 * the test suite custom field on test case issues in step when suites are renamed or deleted. All
 * instances share one static TestSuiteContainers, loaded from an application property in the
 * constructor and written back as XML by saveTestSuites after each change. Scope is chosen by the
 * type string "Global", "Category" or "Project", and the identifier is a category name or a
 * project key. The to* methods move a suite by creating it in the new scope and deleting it from
 * the old one, without touching issue field values.
 */
package com.zalviria.jira.plugin.synapse.service.impl;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.TestSuiteContainers;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

/**
 * Manage Test Suite List
 *
 */
public class TestSuiteServiceImpl implements TestSuiteService {
	private static final Logger.Log log = JiraComponentCache.getLogger(TestSuiteServiceImpl.class);
	/**
	 * Property key holding the current XML of all containers.
	 */
	public static String testSuitesKey = "testSuites";
	/**
	 * Property key holding the stored text as it was before conversion, written only when a
	 * conversion happens; isUpgrade checks it.
	 */
	public static String oldTestSuitesKey = "oldTestSuites";
	private static ApplicationProperties applicationProperties = JiraComponentCache.getApplicationProperties2();
	/**
	 * Shared by every instance, so each constructor call loads into the same object.
	 */
	private static TestSuiteContainers containers = new TestSuiteContainers();
	
	/**
	 * Reads the stored suites. If convertFromXML reports a conversion, the unconverted text is
	 * kept under oldTestSuitesKey and the converted form is saved back. Parse and read errors are
	 * only logged.
	 */
	public TestSuiteServiceImpl() {
		String oldTestSuites = applicationProperties.getText(testSuitesKey);
		if(StringUtils.isNotBlank(oldTestSuites)){
			try {
				// Keep a copy of the old format when it has been converted
				if (containers.convertFromXML(oldTestSuites)) {
					applicationProperties.setText(oldTestSuitesKey, oldTestSuites);
					saveTestSuites();
				}
			} catch (ParserConfigurationException e1) {
				log.error("", e1);
			} catch (SAXException e1) {
				log.error("", e1);
			} catch (IOException e1) {
				log.error("", e1);
			}
		}
	}
	
	@Override
	public void createTestSuite(String testSuiteName, String type, String identifier) {
		// A blank name or type does nothing. An unknown type adds nothing but still rewrites the
		// stored XML.
		if((StringUtils.isNotBlank(testSuiteName)) && (StringUtils.isNotBlank(type))){
			if(type.equals("Global")){
				containers.getGlobalContainer().addTestSuite(testSuiteName);
			}else if(type.equals("Category")){
				// Category scope is looked up by category name, Project scope by project key.
				containers.getCategoryContainerByIdentifier(identifier).addTestSuite(testSuiteName);
			}else if(type.equals("Project")){
				containers.getProjectContainerByIdentifier(identifier).addTestSuite(testSuiteName);
			}
			saveTestSuites();
		}
	}
	
	/**
	 * Errors while building the XML are only logged, so the stored property keeps its previous
	 * value while memory holds the change.
	 */
	private static void saveTestSuites() {
		try {
			applicationProperties.setText(testSuitesKey, containers.convertToXML());
		} catch (TransformerException e1) {
			log.error("", e1);
		} catch (ParserConfigurationException e1) {
			log.error("", e1);
		}
    }

	@Override
	public void deleteTestSuite(String testSuiteName, String type, String identifier, User user, boolean isContainerRemove) {
		if((StringUtils.isNotBlank(testSuiteName)) && (StringUtils.isNotBlank(type))){
			//Get all test cases whose test suite is testSuiteName
			Collection<Issue> testCases = null;
			// Test cases are fetched before the name is removed, and only when isContainerRemove
			// is true. The to* methods pass false, so issues keep the suite value while the suite
			// changes scope.
			if(isContainerRemove)
				testCases = getTestCasesByTestSuite(testSuiteName, type, identifier, user);
			//Remove Test Suite Name
			if(type.equals("Global")){
				containers.getGlobalContainer().removeTestSuite(testSuiteName);
			}else if(type.equals("Category")){
				containers.getCategoryContainerByIdentifier(identifier).removeTestSuite(testSuiteName);
			}else if(type.equals("Project")){
				containers.getProjectContainerByIdentifier(identifier).removeTestSuite(testSuiteName);
			}
			saveTestSuites();
			if((testCases!=null)&&(!testCases.isEmpty())){
				CustomField testSuiteField = SynapseUtil.getTestSuiteField();
				IssueManager im = null;
				MutableIssue mi = null;
				Option o = null;
				List<Option> value = null;
				// For each test case, the option matching the name is dropped from the field's
				// list and removed, then the issue is saved with the remaining options.
				for(Issue issue : testCases){
					im = JiraComponentCache.getIssueManager2();
					mi = im.getIssueObject(issue.getId());
					value = (List<Option>) mi.getCustomFieldValue(testSuiteField);
					o = SynapseUtil.getOption(testSuiteField, issue, testSuiteName);
					if(o != null){
						if(value.contains(o))
							value.remove(o);
						SynapseUtil.removeOption(testSuiteField, mi, testSuiteName);
					}
					SynapseUtil.updateIssue(mi, testSuiteField, value, user);
				}
			}
		}
	}
	
	@Override
	public void updateTestSuite(String oldTestSuiteName, String newTestSuiteName, String type, String identifier, User user) {
		
		if((StringUtils.isNotBlank(oldTestSuiteName)) && (StringUtils.isNotBlank(newTestSuiteName)) && (StringUtils.isNotBlank(type))){
			//Get all test cases whose test suite is oldTestSuiteName
			Collection<Issue> testCases = getTestCasesByTestSuite(oldTestSuiteName, type, identifier, user);
			//Change Test Suite Name
			if(type.equals("Global")){
				containers.getGlobalContainer().changeTestSuite(oldTestSuiteName, newTestSuiteName);
			}else if(type.equals("Category")){
				containers.getCategoryContainerByIdentifier(identifier).changeTestSuite(oldTestSuiteName, newTestSuiteName);
			}else if(type.equals("Project")){
				containers.getProjectContainerByIdentifier(identifier).changeTestSuite(oldTestSuiteName, newTestSuiteName);
			}
			saveTestSuites();
			if((testCases!=null)&&(!testCases.isEmpty())){
				CustomField testSuiteField = SynapseUtil.getTestSuiteField();
				IssueManager im = null;
				MutableIssue mi = null;
				List<Option> options = null;
				Option op = null;
				// On each issue, the old option is taken out and removed. A new option is created
				// and, if it can be read back, added. Then the issue is saved with the resulting
				// list.
				for(Issue issue : testCases){
					im = JiraComponentCache.getIssueManager2();
					mi = im.getIssueObject(issue.getId());
					options = (List<Option>) mi.getCustomFieldValue(testSuiteField);
					Option opToBeRemove = SynapseUtil.getOption(testSuiteField, issue, oldTestSuiteName);
					if(opToBeRemove != null){
						if(options.contains(opToBeRemove))
							options.remove(opToBeRemove);
						SynapseUtil.removeOption(testSuiteField, mi, oldTestSuiteName);
					}
					
					if(SynapseUtil.createOption(testSuiteField, issue, newTestSuiteName)){
						op = SynapseUtil.getOption(testSuiteField, issue, newTestSuiteName);
						if(op != null)
							options.add(op);
					}
					
					SynapseUtil.updateIssue(mi, testSuiteField, options, user);
				}
			}
		}
	}

	@Override
	public List getTestCasesByTestSuite(String testSuiteName, String type, String identifier, User user) {
		SearchService searchService = JiraComponentCache.getSearchService2(); 
		CustomField testSuiteField = SynapseUtil.getTestSuiteField();
		IssueType tcIssueType = SynapseUtil.getTestCaseIssueType();
		// Without a test case issue type there is nothing to search for.
		if(tcIssueType == null)
			return new ArrayList();
		List<String> issueTypeIds = new ArrayList<String>();
		issueTypeIds.add(tcIssueType.getId());
		List<String> values = new ArrayList<String>();
		values.add(testSuiteName);
		Long identifierId = null;
		ProjectManager pm= JiraComponentCache.getProjectManager2();
		// A Category identifier is a category name matched ignoring case, and a Project identifier
		// is a project key. Global leaves the id null, and buildScopedQuery receives it as is.
		if(type.equals("Category"))
			identifierId = pm.getProjectCategoryObjectByNameIgnoreCase(identifier).getId(); 
		else if(type.equals("Project"))
			identifierId = pm.getProjectObjByKey(identifier).getId();
		JqlQueryBuilder queryBuilder = RequirementCoverageQueries.buildScopedQuery(type, identifierId, issueTypeIds, testSuiteField, values);
		try {
			// Searches as the given user with an unlimited filter; a failed search is logged at
			// debug level and gives an empty list.
			return searchService.search(user, queryBuilder.buildQuery(), PagerFilter.getUnlimitedFilter()).getIssues();
		} catch (SearchException e) {
			log.debug("Error while getTestCasesByTestSuite", e);
			return new ArrayList();
		}
	}
	
	@Override
	public void toGlobal(String testSuiteName, String oldType, String oldIdentifier, String newType, User user){
		Collection<Project> projects = null;
		// Only a Category or Project suite becomes Global. The name is removed from every category
		// and project container that lists it, not only the old one, then created once in the
		// global container.
		if(newType.equals("Global") && (oldType.equals("Category") || oldType.equals("Project"))){
			//Remove Old Test Suite Name
			Collection<ProjectCategory> pcs = JiraComponentCache.getProjectManager2().getAllProjectCategories();
			List<String> testSuites = null;
			
			if((pcs!=null)&&(!pcs.isEmpty())){
				for(ProjectCategory pc : pcs){
					testSuites = getTestSuitesByCategory(pc.getName());
					if((testSuites != null) && !testSuites.isEmpty() && testSuites.contains(testSuiteName)){
						deleteTestSuite(testSuiteName, "Category", pc.getName(), user, false);
					}
				}
			}
			projects = JiraComponentCache.getProjectManager2().getProjectObjects();
			if((projects!=null)&&(!projects.isEmpty())){
				for(Project project : projects){
					testSuites = getTestSuitesByProject(project.getKey());
					if((testSuites != null) && !testSuites.isEmpty() && testSuites.contains(testSuiteName)){
						deleteTestSuite(testSuiteName, "Project", project.getKey(), user, false);
					}
				}
			}
			createTestSuite(testSuiteName, "Global", null);
		}
		
	}
	
	@Override
	public void toCategory(String testSuiteName, String oldType, String oldIdentifier, String newType, User user){
		if(newType.equals("Category")){
			Collection<Project> projects = null;
			// From Project, the suite is lifted to that project's category and dropped from each
			// project of that category that lists it. An unknown key, or a project without a
			// category, leaves everything unchanged.
			if(oldType.equals("Project")){
				//Remove Old Test Suite Name
				ProjectCategory projectCategory = null;
				Project project = JiraComponentCache.getProjectManager2().getProjectObjByKey(oldIdentifier);
				if(project != null)
					projectCategory = JiraComponentCache.getProjectManager2().getProjectCategoryForProject(project);
				if(projectCategory != null){
					projects = JiraComponentCache.getProjectManager2().getProjectObjectsFromProjectCategory(projectCategory.getId());
					if((projects!=null)&&(!projects.isEmpty())){
						List<String> ts = null;
						for(Project p : projects){
							ts = getTestSuitesByProject(p.getKey());
							if((ts != null) && !ts.isEmpty() && ts.contains(testSuiteName)){
								deleteTestSuite(testSuiteName, "Project", p.getKey(), user, false);
							}
						}
					}
					createTestSuite(testSuiteName, "Category", projectCategory.getName());
				}
			} else if(oldType.equals("Global")){
				// From Global, the suite is created in each distinct category of the projects
				// whose test cases use it. For example, cases in projects A and B of category X
				// and in C with no category give just X. If none qualify, it goes into every
				// category. It then leaves the global container.
				Collection<Issue> testCases = getTestCasesByTestSuite(testSuiteName, oldType, oldIdentifier, user);
				List<String> categories = new ArrayList<String>();
				ProjectManager projectManager= JiraComponentCache.getProjectManager2();
				if(testCases != null){
					for(Issue i : testCases){
						ProjectCategory pc = projectManager.getProjectCategoryForProject(i.getProjectObject());
						if((pc != null) && !categories.contains(pc.getName()))
							categories.add(pc.getName());
					}
				}
				
				if(categories.isEmpty()){
					Collection<ProjectCategory> pcs = JiraComponentCache.getProjectManager2().getAllProjectCategories();
					if(pcs != null){
						for(ProjectCategory pc : pcs)
							createTestSuite(testSuiteName, "Category", pc.getName());	
					}
					
				}else{
					for(String s : categories){
						createTestSuite(testSuiteName, "Category", s);
					}
				}
				
				//Remove Old Test Suite Name
				deleteTestSuite(testSuiteName, oldType, oldIdentifier, user, false);
			}
		}
	}
	
	@Override
	public void toProject(String testSuiteName, String oldType, String oldIdentifier, String newType, User user){
		if(newType.equals("Project")){
			if(oldType.equals("Global") || oldType.equals("Category")){
				// The suite is created in each distinct project of its current test cases. With
				// none, it goes to every project of the old category by name, or to every project
				// when the old scope is Global. It is then deleted from the old scope.
				Collection<Issue> testCases = getTestCasesByTestSuite(testSuiteName, oldType, oldIdentifier, user);
				List<String> projects = new ArrayList<String>();
				if(testCases != null){
					com.atlassian.jira.project.Project p = null;
					for(Issue i : testCases){
						p = i.getProjectObject();
						if(!projects.contains(p.getKey()))
							projects.add(p.getKey());
					}
				}
				
				if(projects.isEmpty()){
					Collection<Project> projectList = null;
					if(oldType.equals("Category")){
						ProjectCategory pc = JiraComponentCache.getProjectManager2().getProjectCategoryObjectByNameIgnoreCase(oldIdentifier);
						if(pc!= null){
							projectList = JiraComponentCache.getProjectManager2().getProjectObjectsFromProjectCategory(pc.getId());
						}
					}else if(oldType.equals("Global"))
						projectList = JiraComponentCache.getProjectManager2().getProjectObjects();
					if(projectList != null){
						for(Project p : projectList)
							createTestSuite(testSuiteName, "Project", p.getKey());
					}
				}else{
					for(String s : projects){
						createTestSuite(testSuiteName, "Project", s);
					}
				}
				
				//Remove Old Test Suite Name
				deleteTestSuite(testSuiteName, oldType, oldIdentifier, user, false);
			}
		}	
	}
	
	@Override
	public List getTestSuitesByProject(String identifier) {
		// Each getter reads the shared in-memory containers, not the stored property.
		return containers.getProjectContainerByIdentifier(identifier).getTestSuites();
	}

	@Override
	public List getTestSuitesByGlobal() {
		return containers.getGlobalContainer().getTestSuites();
	}

	@Override
	public List getTestSuitesByCategory(String identifier) {
		return containers.getCategoryContainerByIdentifier(identifier).getTestSuites();
	}

	@Override
	public List getTestSuitesAll() {
		return containers.getAllTestSuite();
	}

	@Override
	public List getContainerByTestSuite(String identifier) {
		return containers.getContainerByTestSuite(identifier);
	}

	@Override
	public boolean isUpgrade() {
		// True once an older stored format has been converted, since only then is oldTestSuitesKey
		// written.
		return StringUtils.isNotBlank(applicationProperties.getText(oldTestSuitesKey));
	}

}
