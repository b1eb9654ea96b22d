/*
 * Admin web action for listing, creating, renaming and deleting test suites scoped to a container:
 * Global, a project category or a project. Each request runs doExecute, which first does the
 * permission, license and configuration checks. It then fills the container choices, resolves the
 * selected container and its key, applies the act code (c, u or d) through the shared
 * TestSuiteService, and reloads the suites with their test cases for the input view. Form values
 * arrive through setters that sanitize them with SynapseUtil. oldContainer carries the previous
 * container between requests, so a container switch can reset the key.
 */
package com.zalviria.jira.plugin.synapse.config.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.project.panel.vo.TestSuiteVO;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;

public class TestSuitesMgtActionSupport extends JiraWebActionSupport {
	
	private static final long serialVersionUID = -5705908863275035927L;
	
	private static final Log log = JiraComponentCache.getLogger(TestSuitesMgtActionSupport.class);
	private String summary;
	private String currentSummary;
	private String act;
	/**
	 * Keyed by container code; as a TreeMap it lists the codes sorted (Category, Global, Project)
	 * whatever order they are put in.
	 */
	private Map containers = new TreeMap();
	private String selectContainer;
	private String oldContainer;
	private Collection containerContents;
	private String containerContentKey;
	private List testSuites;
	private boolean testSuiteExist;

	private String actionType = "testsuites";

	/**
	 * One-letter codes the form sends in act; setAct sanitizes the value before doExecute compares
	 * it with these.
	 */
	private static String ACTION_CREATE = "c";

	private static String ACTION_UPDATE = "u";

	private static String ACTION_DELETE = "d";

	private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

	/**
	 * Held statically, so every instance of the action uses the same service and project manager,
	 * fetched when the class loads.
	 */
	private static TestSuiteService service = ServiceFactory.getInstance().getTestSuiteService();

	private static ProjectManager projectManager = JiraComponentCache.getProjectManager2();

	private final ThirdPartyPluginLicenseStorageManager licenseManager;
	
	public TestSuitesMgtActionSupport(ThirdPartyPluginLicenseStorageManager licenseManager) {
		this.licenseManager = licenseManager;
	}
	
	@Override
	protected String doExecute() {

		if (!isHasPermission(Permissions.ADMINISTER)) {
			log.error("No permission to configure the SYNAPSE plugin.");
			if (errorMessages == null || !errorMessages.contains(i18n.getText("com.zalviria.synapse.permission.error"))) {
				addErrorMessage(i18n.getText("com.zalviria.synapse.permission.error"));
			}
			return "permissionviolation";
		}
		
		// The check after this call treats any error message on the action as failure, whatever
		// added it.
		SynapseUtil.validateCustomFieldLicense(this, licenseManager);
		if (errorMessages != null && errorMessages.size() > 0)
		    return "error";

		if (!SynapseUtil.isSynapseConfigured()) {
			if (errorMessages == null || !errorMessages.contains(i18n.getText("com.zalviria.synapse.notInstalled"))) {
				log.error("The plugin was not properly installed");
				addErrorMessage(i18n.getText("com.zalviria.synapse.notInstalled"));
			}
			return "error";
		}

		//set container
		containers.put("Global", i18n.getText("com.zalviria.synapse.testsuite.panel.container.global.option"));
		
		// Category and Project are offered only when at least one category or project exists;
		// Global is always offered.
		Collection cateGories = projectManager.getAllProjectCategories();
		if (!cateGories.isEmpty()) {
			containers.put("Category", i18n.getText("com.zalviria.synapse.testsuite.panel.container.category.option"));
		}
		
		List projects = projectManager.getProjectObjects();	
		if (!projects.isEmpty()) {
			containers.put("Project", i18n.getText("com.zalviria.synapse.testsuite.panel.container.project.option"));
		}
		//set container's value
		if (StringUtils.isBlank(selectContainer)) {
			// No container chosen yet, as on first load: default to Global, which needs no content
			// key.
			selectContainer = "Global";
		} else {
			if (selectContainer.equals("Category")) {
				Collection listOfCate = projectManager.getProjectCategories();
				setContainerContents(listOfCate);
				// After a switch from another container, e.g. Project to Category, the key left
				// over from the old container is dropped, so the first category is picked instead.
				if (!selectContainer.equals(oldContainer)) {
					containerContentKey = null;
				}
				// With no key set, the first entry becomes the default: categories are keyed by
				// their name, projects (below) by their key.
				if (StringUtils.isBlank(containerContentKey)) {
					Iterator iter = this.containerContents.iterator();
					if (iter.hasNext())
						containerContentKey = ((GenericValue) iter.next()).getString("name");
				}
			} else if (selectContainer.equals("Project")) {
				List listOfPro = projectManager.getProjects();
				setContainerContents(listOfPro);
				if (!selectContainer.equals(oldContainer)) {
					containerContentKey = null;
				}
				if (StringUtils.isBlank(containerContentKey)) {
					Iterator iter = this.containerContents.iterator();
					if (iter.hasNext())
						containerContentKey = ((GenericValue) iter.next()).getString("key");
				}
			}
		}		
		// Stored so the next request can tell whether the container changed.
		oldContainer = selectContainer;

		User u = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		
		log.debug("summary: " + summary + "; current summary: " + currentSummary);
		// No action requested: clear both summaries so the form starts empty.
		if (StringUtils.isBlank(act)) {
			currentSummary = null;
			summary = null;
		} else if (act.equals(ACTION_CREATE)) {
			// On a name clash, act and the summaries are kept, so the form keeps its input and
			// isTestSuiteExist reports the clash to the view.
			boolean testSuiteExist = this.isExistTestSuite(summary);
			if (!testSuiteExist) {
				log.debug("create TS with summary " + summary);
				service.createTestSuite(summary, selectContainer, containerContentKey);
				act = null;
				summary = null;
				currentSummary = null;
			}
		} else if (act.equals(ACTION_UPDATE)) {
		    // Only the new name is checked for a clash; currentSummary names the suite being
		    // renamed.
		    boolean testSuiteExist = this.isExistTestSuite(summary);
		    if (!testSuiteExist) {
		    	log.debug("update TS with summary " + currentSummary + "by new value " + summary);
		    	service.updateTestSuite(currentSummary, summary, selectContainer, containerContentKey, u);
		    	act = null;
		    	currentSummary = null;
		    	summary = null;
		    } 
		} else if (act.equals(ACTION_DELETE)) {
			log.debug("delete TS with summary " + currentSummary);
			// Deletion runs without an existence check; the final true is handed to the service as
			// given.
			service.deleteTestSuite(currentSummary, selectContainer, containerContentKey, u, true);
			act = null;
			currentSummary = null;
			summary = null;
		}
			
		//set test suites
		setTestSuites(getTestSuites(containerContentKey, u));
		
		// By this point testSuites holds the suites reloaded after this request's act, so the view
		// shows its effect.
		return "input";
	}

	/**
	 * Reports whether suiteName clashes with a suite visible from the selected container, and
	 * stores the answer in testSuiteExist for the view. Global checks every suite via
	 * getTestSuitesAll. Category checks global suites, the category's own suites and those of each
	 * project in the category. Project checks global suites, the project's own suites and those of
	 * its category. Names are compared exactly, case-sensitive.
	 */
	private boolean isExistTestSuite(String suiteName) {
		testSuiteExist = false;
		if (this.selectContainer.equals("Global")) {
			List ts = service.getTestSuitesAll();
			Iterator iter = ts.iterator();
			while (iter.hasNext()) {
				String item = (String) iter.next();
				if (suiteName.equals(item)) {
					testSuiteExist = true;
					break;
				}
			}
		} else if (this.selectContainer.equals("Category")) {
			List ts = service.getTestSuitesByGlobal();
			Iterator iter = ts.iterator();
			while (iter.hasNext()) {
				String item = (String) iter.next();
				if (suiteName.equals(item)) {
					testSuiteExist = true;
					break;
				}
			}
			// Later scans still run after a match, but they can only set the flag to true, never
			// back to false.
			ts = service.getTestSuitesByCategory(this.containerContentKey);
			iter = ts.iterator();
			while (iter.hasNext()) {
				String item = (String) iter.next();
				if (suiteName.equals(item)) {
					testSuiteExist = true;
					break;
				}
			}
			// The category key is a name, looked up ignoring case; an unknown name skips the
			// project scan.
			ProjectCategory category = projectManager.getProjectCategoryObjectByNameIgnoreCase(this.containerContentKey);
			if (category != null) {
				Collection projects = projectManager.getProjectsFromProjectCategory(category);
				if (projects != null && !projects.isEmpty()) {
					Iterator projectIter = projects.iterator();
					while(projectIter.hasNext()) {
						Project project = (Project) projectIter.next();
						ts = service.getTestSuitesByProject(project.getKey());
						iter = ts.iterator();
						while (iter.hasNext()) {
							String item = (String) iter.next();
							if (suiteName.equals(item)) {
								testSuiteExist = true;
								break;
							}
						}
						// Stops scanning further projects once one of them holds the name.
						if (testSuiteExist)
							break;
					}
				}
			}
		} else if (this.selectContainer.equals("Project")) {
			List ts = service.getTestSuitesByGlobal();
			Iterator iter = ts.iterator();
			while (iter.hasNext()) {
				String item = (String) iter.next();
				if (suiteName.equals(item)) {
					testSuiteExist = true;
					break;
				}
			}
			ts = service.getTestSuitesByProject(this.containerContentKey);
			iter = ts.iterator();
			while (iter.hasNext()) {
				String item = (String) iter.next();
				if (suiteName.equals(item)) {
					testSuiteExist = true;
					break;
				}
			}
			// A project without a category, or an unknown key, adds no category suites to the
			// check.
			Project project = projectManager.getProjectObjByKey(this.containerContentKey);
			if (project != null) {
				GenericValue projectCategory = project.getProjectCategory();
				if (projectCategory != null) {
					ts = service.getTestSuitesByCategory(projectCategory.get("name").toString());
					iter = ts.iterator();
					while (iter.hasNext()) {
						String item = (String) iter.next();
						if (suiteName.equals(item)) {
							testSuiteExist = true;
							break;
						}
					}
				} 
			}
		}
		return testSuiteExist;
	}

	/**
	 * Builds one TestSuiteVO per suite stored directly in the selected container, without
	 * inherited global or category suites, each with its test cases. An unrecognised container
	 * yields an empty list.
	 */
	private List getTestSuites(String containerContentKey, User u) {
		List result = new ArrayList();
		List ts = null;
		if (this.selectContainer.equals("Global")) {
			ts = service.getTestSuitesByGlobal();
		} else if (this.selectContainer.equals("Category")) {
			ts = service.getTestSuitesByCategory(containerContentKey);
		} else if (this.selectContainer.equals("Project")) {
			ts = service.getTestSuitesByProject(containerContentKey);
		}
		if (ts != null) {
			Iterator iter = ts.iterator();
			TestSuiteVO testSuiteVO = null;
			while (iter.hasNext()) {
				String suiteName = (String) iter.next();
				testSuiteVO = new TestSuiteVO();
				// The sanitized name is both shown and used for the test case lookup, so both work
				// on the same form of the name.
				String checkedSuiteName = SynapseUtil.removeBadSymbols(suiteName, 250);
				testSuiteVO.setSummary(checkedSuiteName);
				testSuiteVO.setTestcases(service.getTestCasesByTestSuite(checkedSuiteName, this.selectContainer, containerContentKey, u));
				result.add(testSuiteVO);
			}
		}
		return result;
	}

	/**
	 * Setters and getters for request fields pass values through SynapseUtil sanitizing; getters
	 * also store the sanitized result back into the field.
	 */
	public void setActionType(String actionType) {
		this.actionType = SynapseUtil.removeBadSymbolsLimit(actionType);
	}
	
	public String getActionType() {
		actionType = SynapseUtil.removeBadSymbolsLimit(actionType);
		return actionType;
	}

	public void setSummary(String summary) {
		this.summary = SynapseUtil.removeBadSymbols(summary, 250);
	}
	
	public String getSummary() {
		summary = SynapseUtil.removeBadSymbols(summary, 250);
		return summary;
	}
	
	public void setCurrentSummary(String summary) {
		this.currentSummary = SynapseUtil.removeBadSymbols(summary, 250);
	}
	
	public String getCurrentSummary() {
		currentSummary = SynapseUtil.removeBadSymbols(currentSummary, 250);
		return currentSummary;
	}
	
	public void setAct(String act) {
		this.act = SynapseUtil.removeBadSymbolsLimit(act);
	}
	
	public String getAct() {
		act = SynapseUtil.removeBadSymbolsLimit(act);
		return act;
	}
	
	/**
	 * Container contents and test suites are set by doExecute and are not sanitized here.
	 */
	public void setContainerContents(Collection value) {
		this.containerContents = value;
	}

	public Collection getContainerContents() {
		return this.containerContents;
	}

	public String getContainerContentKey() {
		containerContentKey = SynapseUtil.removeBadSymbolsLimit(containerContentKey);
		return containerContentKey;
	}

	public void setContainerContentKey(String value) {
		this.containerContentKey = SynapseUtil.removeBadSymbolsLimit(value);
	}

	public void setTestSuites(List value) {
		this.testSuites = value;
	}
	
	public List getTestSuites() {
		return this.testSuites;
	}
	
	public Map getContainers() {
		// The container map is sanitized and reassigned on each read.
		containers = SynapseUtil.removeBadSymbolsLimit(containers);
		return containers;
	}
	
	public String getSelectContainer() {
		selectContainer = SynapseUtil.removeBadSymbolsLimit(selectContainer);
		return selectContainer;
	}
	
	public void setSelectContainer(String value) {
		selectContainer = SynapseUtil.removeBadSymbolsLimit(value);
	}
	
	public void setOldContainer(String value) {
		oldContainer = SynapseUtil.removeBadSymbolsLimit(value);
	}
	
	public String getOldContainer() {
		oldContainer = SynapseUtil.removeBadSymbolsLimit(oldContainer);
		return oldContainer;
	}
	
	/**
	 * Reflects the last isExistTestSuite call; it stays false unless a create or update found a
	 * clash.
	 */
	public boolean isTestSuiteExist() {
		return testSuiteExist;
	}

	public boolean isUpgrade() {
		return service.isUpgrade();
	}

	public boolean useLegacyDashboard() {
	    return SynapseUtil.useLegacyNavMenu();
	}
}
