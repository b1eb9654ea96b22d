/*
 * Moves or creates a named test suite between "Global", "Category" and "Project" containers, or
 * tells the caller which containers a suite could be merged, split or copied into. Every request
 * runs through doService, which cleans the parameters, checks the license and the caller's admin
 * rights, then branches on the action value. Only the "Do" action changes data, through the shared
 * static TestSuiteService; "Merge", "Split" and "Copy" only build a list of container options. The
 * body is always one JSON object, which carries a "containers" array only when those checks passed
 * and testSuite, action and fromContainer were all non-blank.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class TestSuiteActionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Log log = JiraComponentCache.getLogger(TestSuiteActionServlet.class);

	/**
	 * Initialised once when the class loads and shared by every servlet instance and request.
	 */
	private static TestSuiteService testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
	/**
	 * Supplied through the constructor and read only by the license check in doService.
	 */
	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

	/**
	 * Matched against the cleaned action parameter with case-sensitive equals, so "merge" or
	 * "copy" falls through every branch.
	 */
	private static final String mergeAction = "Merge";
	private static final String splitAction = "Split";
	private static final String copyAction = "Copy";
	private static final String doAction = "Do";

	public TestSuiteActionServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
		this.licenseStorageManager = licenseStorageManager;
	}

	/**
	 * GET and POST behave the same; a JSONException is only logged, and because the body is
	 * written last, nothing is written in that case.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			doService(request, response);
		} catch (JSONException e) {
			log.error(e);
		}
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			doService(request, response);
		} catch (JSONException e) {
			log.error(e);
		}
	}

	/**
	 * All output is collected in returnObj and written once at the end, so any early failure still
	 * yields a body of "{}".
	 */
	public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {

		// Every parameter passes through removeBadSymbols before use; toContainer and toIdentifier
		// are read later, and only for the "Do" action.
		String action = SynapseUtil.removeBadSymbols(request
				.getParameter("action"));
		String testSuite = SynapseUtil.removeBadSymbols(request
				.getParameter("testSuite"));
		String fromContainer = SynapseUtil.removeBadSymbols(request.getParameter("fromContainer"));
		String fromIdentifier = SynapseUtil.removeBadSymbols(request
				.getParameter("fromIdentifier"));

		// Error vector
		JSONArray errors = new JSONArray();

		log.debug("Action: " + action);
		log.debug("TestSuite: " + testSuite);

		// A failed license check records an error but does not stop the permission check; any
		// recorded error blocks all actions at the errors.length() test.
		if (!SynapseUtil.validateCustomFieldLicense(new ArrayList(),
				licenseStorageManager)) {
			log.error("License invalid!");
			errors.put("Invalid license!");
		}
		// fromIdentifier is treated as a project key, ignoring case; when it names no project the
		// result is null.
		Project project = JiraComponentCache.getProjectManager2()
				.getProjectObjByKeyIgnoreCase(fromIdentifier);

		// Global administrators always pass; anyone else needs PROJECT_ADMIN on the project named
		// by fromIdentifier, and is refused when no such project exists.
		if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.ADMINISTER, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())) {
			if(project != null) {
				if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.PROJECT_ADMIN, project, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())) {
					errors.put("No permission!");
				}
			}else {
				errors.put("No permission!");
			}
		}

		JSONObject returnObj = new JSONObject();
		if (errors.length() == 0) {

			// If any of these three is blank the response is an empty JSON object.
			if (StringUtils.isNotBlank(testSuite)
					&& StringUtils.isNotBlank(action)
					&& StringUtils.isNotBlank(fromContainer)) {

				// Container variants returned to the caller
				JSONArray companyListArr = new JSONArray();

				JSONObject obj = null;
				if(action.equals(doAction)) {
					String toContainer = SynapseUtil.removeBadSymbols(request.getParameter("toContainer"));
					log.debug("toContainer: " + toContainer);
					String toIdentifier = SynapseUtil.removeBadSymbols(request.getParameter("toIdentifier"));

					if (StringUtils.isNotBlank(toContainer)) {
						User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

						boolean targetAllowed = true;
						// For non-administrators a "Category" target is always refused, and a
						// "Project" target with an identifier needs PROJECT_ADMIN on that project;
						// a "Global" target, or a "Project" target with a blank identifier, stays
						// allowed.
						if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.ADMINISTER, user)) {
							if (toContainer.equals("Category")) {
								targetAllowed = false;
							} else if (toContainer.equals("Project") && StringUtils.isNotBlank(toIdentifier)) {
								Project toProject = JiraComponentCache.getProjectManager2().getProjectObjByKeyIgnoreCase(toIdentifier);
								targetAllowed = toProject != null && JiraComponentCache.getPermissionManager2().hasPermission(Permissions.PROJECT_ADMIN, toProject, user);
							}
						}

						// A refused target skips every service call below.
						if (!targetAllowed) {
							errors.put("No permission!");
						} else if (StringUtils.isNotBlank(toIdentifier)) {
							log.debug("toIdentifier: " + toIdentifier);
							testSuiteService.createTestSuite(testSuite, toContainer, toIdentifier);
						}else {
							if(toContainer.equals("Global")) {
								testSuiteService.toGlobal(testSuite, fromContainer, fromIdentifier, toContainer, user);
							}else if(toContainer.equals("Category")) {
								testSuiteService.toCategory(testSuite, fromContainer, fromIdentifier, toContainer, user);
							}else if(toContainer.equals("Project")) {
								testSuiteService.toProject(testSuite, fromContainer, fromIdentifier, toContainer, user);
							}
						}
					}
				}else if (action.equals(mergeAction)) {

					// Merge offers only containers broader than the source: Category gives Global,
					// Project gives Global and Category, and a Global source gets an empty list.
					if(fromContainer.equals("Category")) {
						obj = new JSONObject();
						obj.put("type", "Global");
						companyListArr.put(obj);

					}else if(fromContainer.equals("Project")) {

						obj = new JSONObject();
						obj.put("type", "Global");
						companyListArr.put(obj);

						obj = new JSONObject();
						obj.put("type", "Category");
						companyListArr.put(obj);

					}
				}else if(action.equals(splitAction)) {

					// Split is the reverse of merge: Global offers Category and Project, Category
					// offers Project, and a Project source gets an empty list.
					if(fromContainer.equals("Global")) {
						obj = new JSONObject();
						obj.put("type", "Category");
						companyListArr.put(obj);

						obj = new JSONObject();
						obj.put("type", "Project");
						companyListArr.put(obj);

					}else if(fromContainer.equals("Category")) {

						obj = new JSONObject();
						obj.put("type", "Project");
						companyListArr.put(obj);
					}
				}else if(action.equals(copyAction)) {

					Project proj = null;
					ProjectCategory projectCategory = null;

					List<String> testSuiteList = null;

					Collection<ProjectCategory> projectCategories = null;
					Collection<Project> projects = null;

					// For a Category source, the options are the other categories, then projects
					// outside that category, each kept only where the suite name is not already
					// present.
					if(fromContainer.equals("Category")) {

						projectCategories = JiraComponentCache.getProjectManager2().getAllProjectCategories();

						if(projectCategories != null) {
							JSONArray arr = new JSONArray();
							for (ProjectCategory projectCategory2 : projectCategories) {
								projectCategory = projectCategory2;
								// Discard current selected test suite category
								if(!projectCategory.getName().equals(fromIdentifier)) {
									testSuiteList = testSuiteService.getTestSuitesByCategory(projectCategory.getName());
									// A null suite list is treated like a list that lacks the
									// suite, so the category is offered.
									if(testSuiteList != null) {
										// Copy variant is valid if the current test suite already not exists in the category
										if(!testSuiteList.contains(testSuite)) {
											arr.put(projectCategory.getName());
										}
									}else {
										// Category is free to copy variant
										arr.put(projectCategory.getName());
									}
								}
							}

							// A type entry is added only when it has at least one candidate; for
							// example, with categories A and B, source A, and B already holding
							// the suite, no "Category" entry appears.
							if(arr.length() > 0) {
								obj = new JSONObject();
								obj.put("type", "Category");
								obj.put("value", arr);

								companyListArr.put(obj);
							}
							arr = new JSONArray();
							projects = JiraComponentCache.getProjectManager2().getProjectObjects();
							if(projects != null) {
								for (Project project2 : projects) {
									proj = project2;
									// Projects with no category are judged only by their own
									// suites; projects in the source category are skipped
									// entirely.
									projectCategory = JiraComponentCache.getProjectManager2().getProjectCategoryForProject(proj);
									if(projectCategory != null) {
										// Discard projects of the current selected test suite category
										if(!projectCategory.getName().equals(fromIdentifier)) {
											testSuiteList = testSuiteService.getTestSuitesByProject(proj.getKey());
											if(testSuiteList != null) {
												// Copy variant is valid if the current test suite already not exists in the project
												if(!testSuiteList.contains(testSuite)) {
													arr.put(proj.getKey());
												}
											}else {
												// Project is free to copy variant
												arr.put(proj.getKey());
											}
										}
									}else {
										testSuiteList = testSuiteService.getTestSuitesByProject(proj.getKey());
										if(testSuiteList != null) {
											// Copy variant is valid if the current test suite already not exists in the project
											if(!testSuiteList.contains(testSuite)) {
												arr.put(proj.getKey());
											}
										}else {
											// Project is free to copy variant
											arr.put(proj.getKey());
										}
									}
								}
							}
							if(arr.length() > 0) {
								obj = new JSONObject();
								obj.put("type", "Project");
								obj.put("value", arr);

								companyListArr.put(obj);
							}
						}						

					}else if(fromContainer.equals("Project")) {
						// The source project and its category are looked up so they can be left
						// out of the candidates below.
						Project currentProject = JiraComponentCache.getProjectManager2().getProjectObjByKey(fromIdentifier);
						ProjectCategory currentProjectCategory = JiraComponentCache.getProjectManager2().getProjectCategoryForProject(currentProject);

						projectCategories = JiraComponentCache.getProjectManager2().getAllProjectCategories();
						if(projectCategories != null) {
							JSONArray arr = new JSONArray();
							for (ProjectCategory projectCategory2 : projectCategories) {
								projectCategory = projectCategory2;
								// Discard current selected test suite category
								if(currentProjectCategory != null ) {
									if(!projectCategory.getName().equals(currentProjectCategory.getName())) {
										testSuiteList = testSuiteService.getTestSuitesByCategory(projectCategory.getName());
										if(testSuiteList != null) {
											// Copy variant is valid if the current test suite already not exists in the category
											if(!testSuiteList.contains(testSuite)) {
												arr.put(projectCategory.getName());
											}
										}else {
											// Category is free to copy variant
											arr.put(projectCategory.getName());
										}
									}
								}else {
									testSuiteList = testSuiteService.getTestSuitesByCategory(projectCategory.getName());
									if(testSuiteList != null) {
										// Copy variant is valid if the current test suite already not exists in the category
										if(!testSuiteList.contains(testSuite)) {
											arr.put(projectCategory.getName());
										}
									}else {
										// Category is free to copy variant
										arr.put(projectCategory.getName());
									}
								}
							}

							if(arr.length() > 0) {
								obj = new JSONObject();
								obj.put("type", "Category");
								obj.put("value", arr);

								companyListArr.put(obj);
							}
							arr = new JSONArray();
							projects = JiraComponentCache.getProjectManager2().getProjectObjects();
							if(projects != null) {										
								for (Project project2 : projects) {
									proj = project2;
									// Discard current selected test suite project
									if(!proj.equals(currentProject)) {
										// A candidate project's suites combine those of its
										// category and its own, so a suite already present through
										// the project's category also rules the project out.
										List<String> projectTestSuites = new ArrayList<String>();
										projectCategory = JiraComponentCache.getProjectManager2().getProjectCategoryForProject(proj);
										if(projectCategory != null) {
											projectTestSuites.addAll(testSuiteService.getTestSuitesByCategory(projectCategory.getName()));
										}
										projectTestSuites.addAll(testSuiteService.getTestSuitesByProject(proj.getKey()));
										// An empty combined list means neither the project nor its
										// category holds any suite, so the project is offered.
										if(!projectTestSuites.isEmpty()) {
											// Copy variant is valid if the current test suite already not exists in the project
											if(!projectTestSuites.contains(testSuite)) {
												arr.put(proj.getKey());
											}
										}else {
											// Project is free to copy variant
											arr.put(proj.getKey());
										}
									}
								}
							}
							if(arr.length() > 0) {
								obj = new JSONObject();
								obj.put("type", "Project");
								obj.put("value", arr);

								companyListArr.put(obj);
							}
						}

					}
				}
				// Set for every action, so "Do" and unmatched branches return "containers" as an
				// empty array.
				returnObj.put("containers", companyListArr);

			}
		}

		// The content type and the single write happen on every path, whether or not the checks
		// passed.
		response.setContentType("plain/text; charset=\"utf-8\"");
		PrintWriter out = response.getWriter();

		out.write(returnObj.toString());
	}
}
