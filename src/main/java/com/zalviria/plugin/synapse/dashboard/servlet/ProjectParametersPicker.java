/*
 * Serves the dashboard's filter pickers over HTTP. Both GET and POST go to doService, which first
 * checks DashboardAllowedCondition for the logged-in user and then dispatches on the "action"
 * parameter. The "pick" action builds one JSON object with release, component, assignee, reporter
 * and test suite lists for a project. The "saveUser" action stores the submitted filter for the
 * user. When the project key is missing, unknown or not browsable by the caller, the lists are
 * built across all projects and categories, and every user is included.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;
import com.zalviria.plugin.synapse.dashboard.model.SearchFilterItem;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ProjectParametersPicker extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private static final Logger.Log log =
      JiraComponentCache.getLogger(ProjectParametersPicker.class);
  /**
   * Evaluated on every request with the logged-in user and a null context map; a false result ends
   * the request before any action runs.
   */
  private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();

  /**
   * A JSONException can only arise while the JSON is being built, before anything is written, so
   * on that failure the error is logged and the response gets no body from this servlet.
   */
  @Override
  public void doGet(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException {
    try {
      doService(request, response);
    } catch (final JSONException e) {
      log.error(e);
    }
  }

  /**
   * Identical to doGet, so the client may use either method with the same parameters.
   */
  @Override
  public void doPost(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException {
    try {
      doService(request, response);
    } catch (final JSONException e) {
      log.error(e);
    }
  }

  /**
   * Appends {id: user name, display: display name}, the same id/display shape used for the release
   * and component entries.
   */
  private void addUserToJSONArray(final User user, final JSONArray jsonArray)
      throws JSONException {
    final JSONObject jsonObjectUser = new JSONObject();
    jsonObjectUser.put("id", user.getName());
    jsonObjectUser.put("display", user.getDisplayName());
    jsonArray.put(jsonObjectUser);
  }

  /**
   * Public entry point for both HTTP methods; when the permission check fails it logs and returns
   * without writing to the response.
   */
  public void doService(final HttpServletRequest request, final HttpServletResponse response)
      throws JSONException, IOException {
    if (!allowedCondition.shouldDisplay(
        JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(), null)) {
      log.error("You don't have enough permissions to access this servlet");
      return;
    }

    final String action = request.getParameter("action");
    log.debug("[ProjectParametersPicker] call action:" + action);
    // A null or blank action writes nothing. "pick" and "saveUser" are distinct strings, so at
    // most one branch runs, and any other value also writes nothing.
    if (!StringUtils.isBlank(action)) {
      if (action.equals("pick")) {
        showProjectParameters(request, response);
      }
      if (action.equals("saveUser")) {
        saveUserPreferences(request, response);
      }
    }
  }

  /**
   * Builds a SearchFilterItem from the request, stores it for the logged-in user and replies with
   * the plain body "ok".
   */
  private void saveUserPreferences(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException {
    final User loggedInUser =
        JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
    final SearchFilterItem filter = new SearchFilterItem(request);
    filter.store(loggedInUser);

    response.setContentType("plain/text; charset=\"utf-8\"");
    final PrintWriter out = response.getWriter();
    out.write("ok");
  }

  private void showProjectParameters(final HttpServletRequest request,
      final HttpServletResponse response) throws JSONException, IOException {
    final String projectKey = request.getParameter("project");
    final I18nHelper i18n =
        JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
    final TestSuiteService testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
    final ProjectManager projectManager = JiraComponentCache.getProjectManager2();
    final PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();
    final User loggedinUser =
        JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
    final UserUtil userUtil = JiraComponentCache.getUserUtil2();

    Project project = null;
    JSONArray jsonObjectSub = null;

    // Each picker list starts with an entry whose id is "-1" and whose display is the localized
    // "all" text, so that choice sits ahead of the real values.
    final JSONObject JSONObjectResult = new JSONObject();
    jsonObjectSub = new JSONArray();
    final JSONObject jsonObjectVersion = new JSONObject();
    jsonObjectVersion.put("id", "-1");
    jsonObjectVersion.put("display", i18n.getText("common.filters.all"));
    jsonObjectSub.put(jsonObjectVersion);
    // jsonObjectSub is reused as scratch; each finished list is kept in its own final variable
    // before the name is pointed at a new array.
    final JSONArray jsonObjectReleases = jsonObjectSub;

    jsonObjectSub = new JSONArray();
    final JSONObject jsonObjectComponent = new JSONObject();
    jsonObjectComponent.put("id", "-1");
    jsonObjectComponent.put("display", i18n.getText("common.filters.all"));
    jsonObjectSub.put(jsonObjectComponent);
    final JSONArray jsonObjectComponents = jsonObjectSub;

    jsonObjectSub = new JSONArray();
    final JSONObject jsonObjectAll = new JSONObject();
    jsonObjectAll.put("id", "-1");
    jsonObjectAll.put("display", i18n.getText("common.filters.all"));
    jsonObjectSub.put(jsonObjectAll);
    final JSONArray jsonObjectAssignees = jsonObjectSub;

    jsonObjectSub = new JSONArray();
    final JSONObject jsonObjectReporterAll = new JSONObject();
    jsonObjectReporterAll.put("id", "-1");
    jsonObjectReporterAll.put("display", i18n.getText("common.filters.all"));
    jsonObjectSub.put(jsonObjectAll);
    final JSONArray jsonObjectReporters = jsonObjectSub;

    // This last array collects test suite names as bare strings with no id/display objects and no
    // "all" entry; it is the one sent as "testSuites".
    jsonObjectSub = new JSONArray();

    // The lookup runs only when a key was sent; an unknown key also leaves project null, which
    // selects the all-projects branch below.
    if (projectKey != null) {
      project = JiraComponentCache.getProjectManager2().getProjectObjByKey(projectKey);
    }

    // Fetched once and iterated twice in either branch, for assignees and for reporters.
    final Collection<User> usersCollection = userUtil.getUsers();

    // permission 10: browse project
    if ((project != null) &&
        permissionManager.hasPermission(Permissions.BROWSE, project, loggedinUser)) {

      // Versions follow the "-1" entry, using the version's numeric id and its name.
      for (final Version value : project.getVersions()) {
        final JSONObject jsonObjectVersionInternal = new JSONObject();
        jsonObjectVersionInternal.put("id", value.getId());
        jsonObjectVersionInternal.put("display", value.getName());
        jsonObjectReleases.put(jsonObjectVersionInternal);
      }

      for (final ProjectComponent projectComponent : project.getProjectComponents()) {
        final JSONObject jsonObjectComponentInternal = new JSONObject();
        jsonObjectComponentInternal.put("id", projectComponent.getId());
        jsonObjectComponentInternal.put("display", projectComponent.getName());
        jsonObjectComponents.put(jsonObjectComponentInternal);
      }

      // Suites are appended in scope order: global, then the project's category, then the project
      // itself. JSONArray.put only appends, so a name returned by more than one call appears more
      // than once.
      final List<String> testSuiteList = testSuiteService.getTestSuitesByGlobal();
      for (final String string : testSuiteList) {
        jsonObjectSub.put(string);
      }

      // A project without a category contributes only global and project-level suites.
      final ProjectCategory projectCategory =
          projectManager.getProjectCategoryForProject(project);
      if (projectCategory != null) {
        final List<String> testSuiteListPerCategory = testSuiteService
            .getTestSuitesByCategory(projectCategory.getName());
        for (final String string : testSuiteListPerCategory) {
          jsonObjectSub.put(string);
        }
      }
      final List<String> testSuiteListPerProject =
          testSuiteService.getTestSuitesByProject(project.getKey());
      for (final String string : testSuiteListPerProject) {
        jsonObjectSub.put(string);
      }

      // permission 17: assignable user
      for (final User user : usersCollection) {
        // Every user is checked against the assignable-user permission for this project, so the
        // cost grows with the number of users.
        if (permissionManager.hasPermission(Permissions.ASSIGNABLE_USER, project, user)) {
          addUserToJSONArray(user, jsonObjectAssignees);
        }
      }

      // permission 11: create issue
      for (final User user : usersCollection) {
        // Reporters are the users who may create issues in this project.
        if (permissionManager.hasPermission(Permissions.CREATE_ISSUE, project, user)) {
          addUserToJSONArray(user, jsonObjectReporters);
        }
      }
    } else {

      // Reached when project is null or the caller lacks browse permission; suites are gathered
      // globally, then for every category, then for every project.
      final List<String> testSuiteList = testSuiteService.getTestSuitesByGlobal();
      for (final String string : testSuiteList) {
        jsonObjectSub.put(string);
      }

      final Collection<ProjectCategory> projectCategories =
          projectManager.getAllProjectCategories();

      for (final ProjectCategory projectCategory : projectCategories) {
        final List<String> testSuiteListPerCategory =
            testSuiteService.getTestSuitesByCategory(projectCategory.getName());
        for (final String string : testSuiteListPerCategory) {
          jsonObjectSub.put(string);
        }
      }
      // These projects are taken from getProjectObjects with no browse check made for them here.
      final List<Project> projectObjects = projectManager.getProjectObjects();

      for (final Project project1 : projectObjects) {
        final List<String> testSuiteListPerProject =
            testSuiteService.getTestSuitesByProject(project1.getKey());
        for (final String string : testSuiteListPerProject) {
          jsonObjectSub.put(string);
        }
      }

      // Without a project, every user goes into both the assignee and reporter lists with no
      // permission filter.
      for (final User user : usersCollection) {
        addUserToJSONArray(user, jsonObjectAssignees);
      }

      for (final User user : usersCollection) {
        addUserToJSONArray(user, jsonObjectReporters);
      }
    }

    // The client reads the result under these five list keys plus the echoed request key.
    JSONObjectResult.put("releases", jsonObjectReleases);
    JSONObjectResult.put("components", jsonObjectComponents);
    JSONObjectResult.put("assignees", jsonObjectAssignees);
    JSONObjectResult.put("reporters", jsonObjectReporters);
    JSONObjectResult.put("testSuites", jsonObjectSub);
    JSONObjectResult.put("projectKey", projectKey);

    response.setContentType("plain/text; charset=\"utf-8\"");
    final PrintWriter out = response.getWriter();
    // The whole result is written as one serialized JSON object.
    out.write(JSONObjectResult.toString());
  }
}
