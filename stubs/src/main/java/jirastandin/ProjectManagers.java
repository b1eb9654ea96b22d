/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ofbiz.core.entity.GenericValue;

/** The project, permission and user components of the host. */
public final class ProjectManagers {
	/** Project keys: an upper-case letter, then upper-case letters, digits or "_"; 2 to 10 characters. */
	public static final String KEY_PATTERN = "[A-Z][A-Z0-9_]{1,9}";

	private ProjectManagers() {
	}

	/**
	 * ProjectManager, VersionManager, ProjectComponentManager, ProjectService and
	 * PermissionSchemeManager over the host's projects.
	 */
	public static class Projects implements ProjectManager, VersionManager, ProjectComponentManager, ProjectService,
			PermissionSchemeManager {
		private static final Scheme DEFAULT_PERMISSION_SCHEME = new Scheme(0L, "Default Permission Scheme",
				"Logged-in users may do everything in every project; administrators administer.");
		private final Store store;
		private final IssueStore issues;
		private final PermissionManager permissions;

		public Projects(Store store, IssueStore issues, PermissionManager permissions) {
			this.store = store;
			this.issues = issues;
			this.permissions = permissions;
		}

		public Project getProjectObj(Long id) {
			return store.getProject(id);
		}

		public Project getProjectObjByKey(String key) {
			Project project = key == null ? null : store.getProject(key);
			return project != null && project.getKey().equals(key) ? project : null;
		}

		public Project getProjectObjByKeyIgnoreCase(String key) {
			return key == null ? null : store.getProject(key);
		}

		public List<Project> getProjectObjects() {
			return store.getProjects();
		}

		public List<GenericValue> getProjects() {
			List<GenericValue> rows = new ArrayList<GenericValue>();
			for (Project project : store.getProjects()) {
				rows.add(project.getGenericValue());
			}
			return rows;
		}

		public ProjectCategory getProjectCategoryObject(Long id) {
			return issues.getCategory(id);
		}

		public ProjectCategory getProjectCategoryForProject(Project project) {
			Project stored = project == null ? null : store.getProject(project.getId());
			return stored == null ? null : stored.getProjectCategoryObject();
		}

		public Collection<ProjectCategory> getAllProjectCategories() {
			return issues.getCategories();
		}

		public Collection<GenericValue> getProjectCategories() {
			List<GenericValue> rows = new ArrayList<GenericValue>();
			for (ProjectCategory category : issues.getCategories()) {
				rows.add(IssueStore.row("ProjectCategory", "id", category.getId(), "name", category.getName(), "description",
						category.getDescription()));
			}
			return rows;
		}

		public ProjectCategory getProjectCategoryObjectByNameIgnoreCase(String name) {
			return name == null ? null : issues.getCategoryByName(name);
		}

		public Collection<Project> getProjectObjectsFromProjectCategory(Long categoryId) {
			List<Project> found = new ArrayList<Project>();
			for (Project project : store.getProjects()) {
				ProjectCategory category = project.getProjectCategoryObject();
				if (category != null && category.getId().equals(categoryId)) {
					found.add(project);
				}
			}
			return found;
		}

		public Collection<Project> getProjectsFromProjectCategory(ProjectCategory category) {
			return category == null ? new ArrayList<Project>() : getProjectObjectsFromProjectCategory(category.getId());
		}

		public ProjectCategory createProjectCategory(String name, String description) {
			return issues.addCategory(name, description);
		}

		public void setProjectCategory(Project project, ProjectCategory category) {
			issues.setCategory(project, category);
		}

		public void removeProjectCategory(Long id) {
			issues.removeCategory(id);
		}

		public void refresh() {
		}

		// VersionManager

		public Version getVersion(Long id) {
			for (Project project : store.getProjects()) {
				for (Version version : project.getVersions()) {
					if (version.getId().equals(id)) {
						return version;
					}
				}
			}
			return null;
		}

		public Collection<Version> getVersions(Long projectId) {
			Project project = store.getProject(projectId);
			return project == null ? new ArrayList<Version>() : project.getVersions();
		}

		public Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion) {
			Store.StandInProject project = store.getProject(projectId);
			if (project == null) {
				throw new CreateException("no project with id " + projectId);
			}
			if (name == null || name.trim().isEmpty()) {
				throw new CreateException("A version needs a name.");
			}
			for (Version version : project.getVersions()) {
				if (version.getName().equalsIgnoreCase(name.trim())) {
					throw new CreateException("A version with the name " + name + " exists already in " + project.getKey() + ".");
				}
			}
			// The description and scheduleAfterVersion are dropped here, unlike Jira, which stores
			// the description on the new version and places it in sequence after the given one.
			return store.addVersion(project, name.trim(), releaseDate);
		}

		public Collection<Version> getFixVersionsByIssue(GenericValue issue) {
			Issue found = issue == null ? null : issues.getIssue(issue.getLong("id"));
			return found == null ? new ArrayList<Version>() : found.getFixVersions();
		}

		// ProjectComponentManager

		public ProjectComponent find(Long id) throws EntityNotFoundException {
			for (Project project : store.getProjects()) {
				for (ProjectComponent component : project.getProjectComponents()) {
					if (component.getId().equals(id)) {
						return component;
					}
				}
			}
			throw new EntityNotFoundException("The component with id " + id + " does not exist.");
		}

		public Collection<ProjectComponent> findAllForProject(Long projectId) {
			Project project = store.getProject(projectId);
			return project == null ? new ArrayList<ProjectComponent>() : project.getProjectComponents();
		}

		public ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId) {
			Store.StandInProject project = store.getProject(projectId);
			if (project == null) {
				throw new CreateException("no project with id " + projectId);
			}
			if (name == null || name.trim().isEmpty()) {
				throw new CreateException("A component needs a name.");
			}
			for (ProjectComponent component : project.getProjectComponents()) {
				if (component.getName().equalsIgnoreCase(name.trim())) {
					throw new CreateException("A component with the name " + name + " exists already in " + project.getKey() + ".");
				}
			}
			// The description, lead and assignee type are dropped here, unlike Jira, which keeps
			// all three on the new component.
			return store.addComponent(project, name.trim());
		}

		// ProjectService

		public CreateProjectValidationResult validateCreateProject(User user, String name, String key, String description, String lead,
				String url, Long assigneeType) {
			ErrorCollection errors = new SimpleErrorCollection();
			if (!permissions.hasPermission(Permissions.ADMINISTER, user)) {
				errors.addErrorMessage("You must have global administrator rights in order to modify projects.");
			}
			if (key == null || !key.matches(KEY_PATTERN)) {
				errors.addError("projectKey", "The project key must start with an upper-case letter, followed by 1 to 9 upper-case letters, digits or '_'.");
			} else if (store.getProject(key) != null) {
				errors.addError("projectKey", "Project '" + key + "' uses this project key.");
			}
			if (name == null || name.trim().isEmpty()) {
				errors.addError("projectName", "You must specify a valid project name.");
			} else {
				for (Project project : store.getProjects()) {
					if (project.getName().equalsIgnoreCase(name.trim())) {
						errors.addError("projectName", "A project with that name already exists.");
					}
				}
			}
			if (lead == null || store.getUser(lead) == null) {
				errors.addError("projectLead", "The user you have specified as project lead does not exist.");
			}
			return new CreateProjectValidationResult(errors, name == null ? null : name.trim(), key, description, lead);
		}

		public Project createProject(CreateProjectValidationResult result) {
			if (result == null || !result.isValid()) {
				throw new IllegalStateException("the project was not validated: " + (result == null ? null : result.getErrorCollection()));
			}
			// The description carried by the result is not passed on here, unlike Jira, which
			// stores it on the new project; the URL and assignee type given to validation are
			// dropped as well.
			return store.addProject(result.getKey(), result.getName(), result.getLead());
		}

		public DeleteProjectValidationResult validateDeleteProject(User user, String key) {
			ErrorCollection errors = new SimpleErrorCollection();
			Project project = key == null ? null : store.getProject(key);
			if (!permissions.hasPermission(Permissions.ADMINISTER, user)) {
				errors.addErrorMessage("You must have global administrator rights in order to delete a project.");
			}
			if (project == null) {
				errors.addErrorMessage("No project could be found with key '" + key + "'.");
			}
			return new DeleteProjectValidationResult(errors, project);
		}

		/** Deletes the project with its issues (and so their links, comments and worklogs). */
		public DeleteProjectResult deleteProject(User user, DeleteProjectValidationResult result) {
			if (result == null || !result.isValid()) {
				throw new IllegalStateException("the deletion was not validated: " + (result == null ? null : result.getErrorCollection()));
			}
			Long projectId = result.getProject().getId();
			for (Long issueId : issues.getIssueIds(projectId)) {
				if (issues.getIssue(issueId) != null) {
					issues.delete(issueId);
				}
			}
			store.removeProject(projectId);
			return new DeleteProjectResult(new SimpleErrorCollection());
		}

		// PermissionSchemeManager

		public Scheme getDefaultSchemeObject() {
			// One fixed scheme built in this stub, with no grants to edit; Jira reads its default
			// permission scheme, and the grants in it, from its database.
			return DEFAULT_PERMISSION_SCHEME;
		}

		public void addDefaultSchemeToProject(Project project) {
			issues.addDefaultPermissionScheme(project.getId());
		}

		public Scheme getSchemeFor(Project project) {
			return project != null && issues.hasDefaultPermissionScheme(project.getId()) ? DEFAULT_PERMISSION_SCHEME : null;
		}
	}

	/**
	 * The plain permission rules: anonymous users (and names the store does not know) have none; a
	 * logged-in user has every issue permission in every project; ADMINISTER and SYSTEM_ADMIN are for
	 * members of jira-administrators; PROJECT_ADMIN for them and the project's lead.
	 */
	public static class PermissionRules implements PermissionManager {
		private final Store store;

		public PermissionRules(Store store) {
			this.store = store;
		}

		private boolean known(User user) {
			return user != null && store.getUser(user.getName()) != null;
		}

		public boolean hasPermission(int permission, User user) {
			if (!known(user)) {
				return false;
			}
			if (permission == Permissions.ADMINISTER
					|| permission == Permissions.SYSTEM_ADMIN
					|| permission == Permissions.PROJECT_ADMIN) {
				return store.isAdmin(user.getName());
			}
			// Any known user gets every other permission here, whereas Jira grants one only where
			// its global permissions or the project's permission scheme name the user or a group
			// or role of the user.
			return true;
		}

		public boolean hasPermission(int permission, Project project, User user) {
			if (!known(user) || project == null) {
				return false;
			}
			// Being the project's lead is enough for PROJECT_ADMIN here; in Jira the lead has it
			// only where the project's permission scheme grants it to the lead.
			if (permission == Permissions.PROJECT_ADMIN) {
				return store.isAdmin(user.getName()) || user.getName().equals(project.getLeadUserName());
			}
			return hasPermission(permission, user);
		}

		public boolean hasPermission(int permission, Issue issue, User user) {
			return issue != null && hasPermission(permission, issue.getProjectObject(), user);
		}
	}

	/** UserUtil and Jira's UserManager over the host's users and groups. */
	public static class Users implements UserUtil, UserManager {
		private final Store store;

		public Users(Store store) {
			this.store = store;
		}

		public User getUserObject(String userName) {
			return store.getUser(userName);
		}

		public User getUser(String userName) {
			return store.getUser(userName);
		}

		public Collection<User> getUsers() {
			return new ArrayList<User>(store.getUsers());
		}

		public SortedSet<String> getGroupNamesForUser(String userName) {
			Store.StandInUser user = store.getUser(userName);
			return user == null ? new TreeSet<String>() : new TreeSet<String>(user.getGroups());
		}

		public Set<Group> getAllGroups() {
			Set<Group> groups = new LinkedHashSet<Group>();
			for (String name : store.getGroups()) {
				groups.add(new StandInGroup(name));
			}
			return groups;
		}

		public Group getGroup(String groupName) {
			return store.getGroups().contains(groupName) ? new StandInGroup(groupName) : null;
		}
	}

	static final class StandInGroup implements Group {
		private final String name;

		StandInGroup(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Group && name.equals(((Group) other).getName());
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
