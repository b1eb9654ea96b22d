/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.ofbiz.core.entity.GenericValue;

/** The host's in-memory data: users and groups, projects with versions and components. */
public class Store {
	public static final String ADMIN_GROUP = "jira-administrators";

	private static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<User>();

	private final Map<String, StandInUser> users = new LinkedHashMap<String, StandInUser>();
	private final Set<String> groups = new LinkedHashSet<String>();
	private final Map<Long, StandInProject> projects = new LinkedHashMap<Long, StandInProject>();
	private final AtomicLong ids = new AtomicLong(10000);

	public Store() {
		groups.add(ADMIN_GROUP);
		groups.add("jira-users");
		addUser("admin", "Administrator", "admin@localhost", ADMIN_GROUP, "jira-users");
	}

	public long nextId() {
		return ids.incrementAndGet();
	}

	public synchronized StandInUser addUser(String name, String displayName, String email, String... memberOf) {
		StandInUser user = new StandInUser(name, displayName == null ? name : displayName, email);
		for (String group : memberOf) {
			groups.add(group);
			user.groups.add(group);
		}
		users.put(name, user);
		return user;
	}

	public synchronized StandInUser getUser(String name) {
		return name == null ? null : users.get(name);
	}

	public synchronized Collection<StandInUser> getUsers() {
		return new ArrayList<StandInUser>(users.values());
	}

	public synchronized Set<String> getGroups() {
		return new LinkedHashSet<String>(groups);
	}

	public synchronized void addGroup(String name) {
		groups.add(name);
	}

	public boolean isAdmin(String username) {
		StandInUser user = getUser(username);
		return user != null && user.groups.contains(ADMIN_GROUP);
	}

	public synchronized StandInProject addProject(String key, String name, String lead) {
		StandInProject project = new StandInProject(nextId(), key, name == null ? key : name, lead);
		projects.put(project.getId(), project);
		return project;
	}

	public synchronized StandInProject getProject(String key) {
		for (StandInProject p : projects.values()) {
			if (p.getKey().equalsIgnoreCase(key)) {
				return p;
			}
		}
		return null;
	}

	public synchronized StandInProject getProject(Long id) {
		return id == null ? null : projects.get(id);
	}

	public synchronized void removeProject(Long id) {
		projects.remove(id);
	}

	public synchronized List<Project> getProjects() {
		return new ArrayList<Project>(projects.values());
	}

	public synchronized Version addVersion(StandInProject project, String name, Date releaseDate) {
		StandInVersion version = new StandInVersion(nextId(), name, releaseDate, project);
		project.versions.add(version);
		return version;
	}

	public synchronized ProjectComponent addComponent(StandInProject project, String name) {
		StandInComponent component = new StandInComponent(nextId(), name, project.getId());
		project.components.add(component);
		return component;
	}

	public static User currentUser() {
		return CURRENT_USER.get();
	}

	public static void setCurrentUser(User user) {
		if (user == null) {
			CURRENT_USER.remove();
		} else {
			CURRENT_USER.set(user);
		}
	}

	public static class StandInUser implements User {
		private final String name;
		private final String displayName;
		private final String email;
		final Set<String> groups = new LinkedHashSet<String>();

		StandInUser(String name, String displayName, String email) {
			this.name = name;
			this.displayName = displayName;
			this.email = email;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getEmailAddress() {
			return email;
		}

		public Set<String> getGroups() {
			return groups;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class StandInProject extends StandInNamed<Project, Long> implements Project {
		private final String key;
		private final String lead;
		final List<Version> versions = new ArrayList<Version>();
		final List<ProjectComponent> components = new ArrayList<ProjectComponent>();
		/** Set by IssueStore (project categories). */
		volatile ProjectCategory category;

		StandInProject(Long id, String key, String name, String lead) {
			super(Project.class, Project::getId, id, name);
			this.key = key;
			this.lead = lead;
		}

		public String getKey() {
			return key;
		}

		public String getLeadUserName() {
			return lead;
		}

		public ProjectCategory getProjectCategoryObject() {
			return category;
		}

		public GenericValue getProjectCategory() {
			ProjectCategory c = category;
			if (c == null) {
				return null;
			}
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", c.getId());
			fields.put("name", c.getName());
			fields.put("description", c.getDescription());
			return new GenericValue("ProjectCategory", fields);
		}

		public GenericValue getGenericValue() {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", getId());
			fields.put("key", key);
			fields.put("name", name);
			fields.put("lead", lead);
			return new GenericValue("Project", fields);
		}

		@Override
		public String toString() {
			return key;
		}

		public Collection<Version> getVersions() {
			return new ArrayList<Version>(versions);
		}

		public Collection<ProjectComponent> getProjectComponents() {
			return new ArrayList<ProjectComponent>(components);
		}
	}

	static class StandInVersion extends StandInNamed<Version, Long> implements Version {
		private final Date releaseDate;
		private final Project project;

		StandInVersion(Long id, String name, Date releaseDate, Project project) {
			super(Version.class, Version::getId, id, name);
			this.releaseDate = releaseDate;
			this.project = project;
		}

		public Date getReleaseDate() {
			return releaseDate;
		}

		public Project getProjectObject() {
			return project;
		}
	}

	static class StandInComponent extends StandInNamed<ProjectComponent, Long> implements ProjectComponent {
		private final Long projectId;

		StandInComponent(Long id, String name, Long projectId) {
			super(ProjectComponent.class, ProjectComponent::getId, id, name);
			this.projectId = projectId;
		}

		public Long getProjectId() {
			return projectId;
		}
	}
}
