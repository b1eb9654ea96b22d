/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.ofbiz.core.entity.GenericValue;

/**
 * The host's in-memory issues and what belongs to them: issue types, statuses, priorities and
 * resolutions (seeded as a fresh Jira has them), project categories, issues (ids, keys PROJ-n,
 * sub-tasks), link types and links, comments, worklogs and saved filters. Calls into custom
 * fields (createValue, updateValue) are made outside the store's lock.
 */
public class IssueStore {
	public static final String SUBTASK_STYLE = "jira_subtask";
	public static final String SUBTASK_LINK_NAME = "jira_subtask_link";

	private final Store store;
	private final Map<String, StandInIssueType> issueTypes = new LinkedHashMap<String, StandInIssueType>();
	private final Map<String, StandInStatus> statuses = new LinkedHashMap<String, StandInStatus>();
	private final Map<String, StandInPriority> priorities = new LinkedHashMap<String, StandInPriority>();
	private final Map<String, Resolution> resolutions = new LinkedHashMap<String, Resolution>();
	private final Map<Long, StandInCategory> categories = new LinkedHashMap<Long, StandInCategory>();
	private final Map<Long, StandInIssue> issues = new LinkedHashMap<Long, StandInIssue>();
	private final Map<String, Long> issueIdsByKey = new HashMap<String, Long>();
	private final Map<Long, Long> lastIssueNumbers = new HashMap<Long, Long>();
	private final Map<Long, StandInLinkType> linkTypes = new LinkedHashMap<Long, StandInLinkType>();
	private final Map<Long, StandInLink> links = new LinkedHashMap<Long, StandInLink>();
	private final Map<Long, StandInComment> comments = new LinkedHashMap<Long, StandInComment>();
	private final Map<Long, StandInWorklog> worklogs = new LinkedHashMap<Long, StandInWorklog>();
	private final Map<Long, SavedFilter> filters = new LinkedHashMap<Long, SavedFilter>();
	private final Set<Long> projectsWithDefaultPermissionScheme = new HashSet<Long>();
	private final List<Consumer<MutableIssue>> createListeners = new CopyOnWriteArrayList<Consumer<MutableIssue>>();
	private volatile boolean linkingEnabled = true;
	private volatile boolean subTasksEnabled = true;

	public IssueStore(Store store) {
		this.store = store;
		issueType("1", "Bug", "A problem which impairs or prevents the functions of the product.", false, "/images/icons/bug.gif");
		issueType("2", "New Feature", "A new feature of the product.", false, "/images/icons/newfeature.gif");
		issueType("3", "Task", "A task that needs to be done.", false, "/images/icons/task.gif");
		issueType("4", "Improvement", "An improvement or enhancement to an existing feature or task.", false, "/images/icons/improvement.gif");
		issueType("5", "Sub-task", "The sub-task of the issue", true, "/images/icons/issue_subtask.gif");
		status("1", "Open", "The issue is open and ready for the assignee to start work on it.", "/images/icons/status_open.gif");
		status("3", "In Progress", "This issue is being actively worked on at the moment by the assignee.", "/images/icons/status_inprogress.gif");
		status("4", "Reopened", "This issue was once resolved, but the resolution was deemed incorrect.", "/images/icons/status_reopened.gif");
		status("5", "Resolved", "A resolution has been taken, and it is awaiting verification by reporter.", "/images/icons/status_resolved.gif");
		status("6", "Closed", "The issue is considered finished.", "/images/icons/status_closed.gif");
		String[] priorityNames = { "Blocker", "Critical", "Major", "Minor", "Trivial" };
		for (int i = 0; i < priorityNames.length; i++) {
			String id = String.valueOf(i + 1);
			priorities.put(id, new StandInPriority(id, priorityNames[i], "/images/icons/priority_" + priorityNames[i].toLowerCase() + ".gif"));
		}
		String[] resolutionNames = { "Fixed", "Won't Fix", "Duplicate", "Incomplete", "Cannot Reproduce" };
		for (int i = 0; i < resolutionNames.length; i++) {
			String id = String.valueOf(i + 1);
			resolutions.put(id, new Resolution(id, resolutionNames[i]));
		}
		addLinkType("Blocks", "blocks", "is blocked by", null);
		addLinkType("Cloners", "clones", "is cloned by", null);
		addLinkType("Duplicate", "duplicates", "is duplicated by", null);
		addLinkType("Relates", "relates to", "relates to", null);
		addLinkType(SUBTASK_LINK_NAME, "jira_subtask_outward", "jira_subtask_inward", SUBTASK_STYLE);
	}

	public Store getStore() {
		return store;
	}

	// ---- issue types, statuses, priorities, resolutions

	private void issueType(String id, String name, String description, boolean subTask, String iconUrl) {
		issueTypes.put(id, new StandInIssueType(id, name, description, subTask ? SUBTASK_STYLE : null, iconUrl, (long) issueTypes.size() + 1));
	}

	private void status(String id, String name, String description, String iconUrl) {
		statuses.put(id, new StandInStatus(id, name, description, iconUrl, (long) statuses.size() + 1));
	}

	public synchronized StandInIssueType getIssueType(String id) {
		return id == null ? null : issueTypes.get(id);
	}

	public synchronized StandInIssueType getIssueTypeByName(String name) {
		for (StandInIssueType type : issueTypes.values()) {
			if (type.getName().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}

	public synchronized List<IssueType> getIssueTypes() {
		return new ArrayList<IssueType>(issueTypes.values());
	}

	public synchronized IssueType addIssueType(String name, Long sequence, String style, String description, String iconUrl) {
		if (name == null || name.trim().isEmpty()) {
			throw new CreateException("An issue type needs a name");
		}
		if (getIssueTypeByName(name) != null) {
			throw new CreateException("An issue type named " + name + " exists already");
		}
		String id = String.valueOf(store.nextId());
		long order = sequence == null ? issueTypes.size() + 1 : sequence;
		StandInIssueType type = new StandInIssueType(id, name.trim(), description, style, iconUrl, order);
		issueTypes.put(id, type);
		return type;
	}

	public synchronized StandInStatus getStatus(String id) {
		return id == null ? null : statuses.get(id);
	}

	public synchronized StandInStatus getStatusByName(String name) {
		for (StandInStatus status : statuses.values()) {
			if (status.getName().equalsIgnoreCase(name)) {
				return status;
			}
		}
		return null;
	}

	public synchronized List<Status> getStatuses() {
		return new ArrayList<Status>(statuses.values());
	}

	public synchronized Status addStatus(String name, String description, String iconUrl) {
		if (name == null || name.trim().isEmpty()) {
			throw new CreateException("A status needs a name");
		}
		if (getStatusByName(name) != null) {
			throw new CreateException("A status named " + name + " exists already");
		}
		String id = String.valueOf(store.nextId());
		StandInStatus status = new StandInStatus(id, name.trim(), description, iconUrl, (long) statuses.size() + 1);
		statuses.put(id, status);
		return status;
	}

	public synchronized StandInPriority getPriority(String id) {
		return id == null ? null : priorities.get(id);
	}

	public synchronized StandInPriority getPriorityByName(String name) {
		for (StandInPriority priority : priorities.values()) {
			if (priority.getName().equalsIgnoreCase(name)) {
				return priority;
			}
		}
		return null;
	}

	public synchronized List<Priority> getPriorities() {
		return new ArrayList<Priority>(priorities.values());
	}

	public synchronized Resolution getResolution(String id) {
		return id == null ? null : resolutions.get(id);
	}

	/** The resolution with this id or name, or null. */
	public synchronized Resolution findResolution(String idOrName) {
		for (Resolution resolution : resolutions.values()) {
			if (resolution.id.equals(idOrName) || resolution.name.equalsIgnoreCase(idOrName)) {
				return resolution;
			}
		}
		return null;
	}

	public synchronized List<Resolution> getResolutions() {
		return new ArrayList<Resolution>(resolutions.values());
	}

	// ---- project categories and entity rows

	public synchronized ProjectCategory addCategory(String name, String description) {
		if (name == null || name.trim().isEmpty()) {
			throw new CreateException("A project category needs a name");
		}
		if (getCategoryByName(name) != null) {
			throw new CreateException("A project category named " + name + " exists already");
		}
		StandInCategory category = new StandInCategory(store.nextId(), name.trim(), description);
		categories.put(category.getId(), category);
		return category;
	}

	public synchronized ProjectCategory getCategory(Long id) {
		return id == null ? null : categories.get(id);
	}

	public synchronized ProjectCategory getCategoryByName(String name) {
		for (StandInCategory category : categories.values()) {
			if (category.getName().equalsIgnoreCase(name)) {
				return category;
			}
		}
		return null;
	}

	public synchronized List<ProjectCategory> getCategories() {
		return new ArrayList<ProjectCategory>(categories.values());
	}

	public synchronized void setCategory(Project project, ProjectCategory category) {
		Store.StandInProject p = store.getProject(project.getId());
		if (p == null) {
			throw new IllegalArgumentException("no project " + project.getKey());
		}
		p.category = category == null ? null : categories.get(category.getId());
	}

	public synchronized void removeCategory(Long id) {
		StandInCategory category = categories.remove(id);
		if (category != null) {
			for (Project project : store.getProjects()) {
				Store.StandInProject p = (Store.StandInProject) project;
				if (category.equals(p.category)) {
					p.category = null;
				}
			}
		}
	}

	/** EntityUtils.createValue: a row written straight to the store; the stand-in knows ProjectCategory. */
	public GenericValue createEntity(String entityName, Map<?, ?> fields) {
		// Only ProjectCategory rows are accepted in this stub, and any other entity name throws.
		// Jira's EntityUtils.createValue writes a row for any entity its entity model defines.
		// Here the row goes through addCategory, so its name checks apply, and the returned row
		// carries the id the store chose.
		if (!"ProjectCategory".equals(entityName)) {
			throw new IllegalArgumentException("the stand-in stores no " + entityName + " rows");
		}
		Object description = fields.get("description");
		ProjectCategory category = addCategory(String.valueOf(fields.get("name")), description == null ? null : description.toString());
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", category.getId());
		row.put("name", category.getName());
		row.put("description", category.getDescription());
		return new GenericValue(entityName, row);
	}

	public synchronized void addDefaultPermissionScheme(Long projectId) {
		projectsWithDefaultPermissionScheme.add(projectId);
	}

	public synchronized boolean hasDefaultPermissionScheme(Long projectId) {
		return projectsWithDefaultPermissionScheme.contains(projectId);
	}

	// ---- issues

	/** A new issue, not stored yet. */
	public StandInIssue newIssue() {
		return new StandInIssue(this);
	}

	/** A copy of the stored issue, or null. */
	public synchronized StandInIssue getIssue(Long id) {
		StandInIssue stored = id == null ? null : issues.get(id);
		return stored == null ? null : stored.copy();
	}

	public synchronized StandInIssue getIssue(String key) {
		return key == null ? null : getIssue(issueIdsByKey.get(key.trim().toUpperCase()));
	}

	/** Copies of every stored issue, by id. */
	public synchronized List<StandInIssue> getAllIssues() {
		List<StandInIssue> all = new ArrayList<StandInIssue>();
		for (StandInIssue issue : issues.values()) {
			all.add(issue.copy());
		}
		return all;
	}

	public synchronized List<Long> getIssueIds(Long projectId) {
		List<Long> ids = new ArrayList<Long>();
		for (StandInIssue issue : issues.values()) {
			if (issue.projectId.equals(projectId)) {
				ids.add(issue.id);
			}
		}
		return ids;
	}

	public synchronized List<Issue> getSubTasks(Long parentId) {
		List<Issue> subTasks = new ArrayList<Issue>();
		for (StandInIssue issue : issues.values()) {
			if (parentId.equals(issue.parentId)) {
				subTasks.add(issue.copy());
			}
		}
		return subTasks;
	}

	/** Called with each issue just created (e.g. by the workflow code, to set its first status). */
	public void addCreateListener(Consumer<MutableIssue> listener) {
		createListeners.add(listener);
	}

	/**
	 * Stores a new issue: gives it an id and the key PROJ-n (or keeps the key it has, when that is
	 * free and of its project), defaults the status to Open and the dates to now, then stores each
	 * custom field value set on it through CustomField.createValue, then tells the create listeners.
	 */
	public StandInIssue create(StandInIssue issue) {
		synchronized (this) {
			if (issue.id != null) {
				throw new CreateException("issue " + issue.key + " exists already");
			}
			Project project = store.getProject(issue.projectId);
			if (project == null) {
				throw new CreateException("The issue has no project (project id " + issue.projectId + ")");
			}
			if (getIssueType(issue.issueTypeId) == null) {
				throw new CreateException("The issue has no issue type (id " + issue.issueTypeId + ")");
			}
			if (issue.summary == null || issue.summary.trim().isEmpty()) {
				throw new CreateException("The issue has no summary");
			}
			Long last = lastIssueNumbers.get(project.getId());
			long number = (last == null ? 0 : last) + 1;
			String prefix = project.getKey().toUpperCase() + "-";
			if (issue.key != null && issue.key.toUpperCase().startsWith(prefix) && !issueIdsByKey.containsKey(issue.key.toUpperCase())) {
				try {
					number = Long.parseLong(issue.key.substring(prefix.length()));
				} catch (NumberFormatException e) {
					throw new CreateException("not an issue key: " + issue.key);
				}
			}
			lastIssueNumbers.put(project.getId(), Math.max(number, last == null ? 0 : last));
			issue.id = store.nextId();
			issue.number = number;
			issue.key = prefix + number;
			if (issue.statusId == null) {
				issue.statusId = "1";
			}
			Timestamp now = new Timestamp(System.currentTimeMillis());
			if (issue.created == null) {
				issue.created = now;
			}
			if (issue.updated == null) {
				issue.updated = issue.created;
			}
			issues.put(issue.id, issue.copy());
			issueIdsByKey.put(issue.key, issue.id);
		}
		for (Map.Entry<String, CustomField> entry : issue.getModifiedCustomFields().entrySet()) {
			Object value = issue.getModifiedFields().get(entry.getKey()).getNewValue();
			if (value != null) {
				entry.getValue().createValue(issue, value);
			}
		}
		issue.clearModifiedFields();
		for (Consumer<MutableIssue> listener : createListeners) {
			listener.accept(issue);
		}
		return issue;
	}

	/**
	 * Stores a changed issue: its system fields (with the update time), then each modified custom
	 * field through CustomField.updateValue(issue, ModifiedValue).
	 */
	public StandInIssue update(StandInIssue issue) {
		synchronized (this) {
			StandInIssue stored = issue.id == null ? null : issues.get(issue.id);
			if (stored == null) {
				throw new IllegalStateException("issue " + issue + " is not stored");
			}
			issue.key = stored.key;
			issue.number = stored.number;
			issue.updated = new Timestamp(System.currentTimeMillis());
			issues.put(issue.id, issue.copy());
		}
		List<Map.Entry<String, CustomField>> changed = new ArrayList<Map.Entry<String, CustomField>>(issue.getModifiedCustomFields().entrySet());
		Map<String, ModifiedValue> values = new HashMap<String, ModifiedValue>(issue.getModifiedFields());
		for (Map.Entry<String, CustomField> entry : changed) {
			entry.getValue().updateValue(issue, values.get(entry.getKey()));
		}
		issue.clearModifiedFields();
		return issue;
	}

	/** Sets the status of a stored issue (workflow transitions move issues this way). */
	public synchronized void setStatus(Issue issue, Status status) {
		StandInIssue stored = stored(issue);
		stored.statusId = status.getId();
		stored.updated = new Timestamp(System.currentTimeMillis());
		if (issue instanceof StandInIssue) {
			((StandInIssue) issue).statusId = status.getId();
		}
	}

	/** Sets (id or name) or clears (null) the resolution of a stored issue. */
	public synchronized void setResolution(Issue issue, String resolution) {
		Resolution found = resolution == null ? null : findResolution(resolution);
		if (resolution != null && found == null) {
			throw new IllegalArgumentException("no resolution " + resolution);
		}
		StandInIssue stored = stored(issue);
		stored.resolutionId = found == null ? null : found.id;
		stored.updated = new Timestamp(System.currentTimeMillis());
		if (issue instanceof StandInIssue) {
			((StandInIssue) issue).resolutionId = stored.resolutionId;
		}
	}

	private StandInIssue stored(Issue issue) {
		StandInIssue stored = issue == null || issue.getId() == null ? null : issues.get(issue.getId());
		if (stored == null) {
			throw new IllegalArgumentException("issue " + issue + " is not stored");
		}
		return stored;
	}

	/** Deletes the issue, its sub-tasks, links, comments and worklogs. */
	public synchronized void delete(Long id) {
		StandInIssue stored = issues.remove(id);
		if (stored == null) {
			throw new RemoveException("no issue with id " + id);
		}
		issueIdsByKey.remove(stored.key);
		for (StandInIssue subTask : new ArrayList<StandInIssue>(issues.values())) {
			if (id.equals(subTask.parentId)) {
				delete(subTask.id);
			}
		}
		links.values().removeIf(link -> link.sourceId.equals(id) || link.destinationId.equals(id));
		comments.values().removeIf(comment -> comment.issueId.equals(id));
		worklogs.values().removeIf(worklog -> worklog.issueId.equals(id));
	}

	// ---- links

	public boolean isLinkingEnabled() {
		return linkingEnabled;
	}

	public void setLinkingEnabled(boolean enabled) {
		linkingEnabled = enabled;
	}

	public boolean isSubTasksEnabled() {
		return subTasksEnabled;
	}

	/** Switches sub-tasks on or off; on, a sub-task issue type and the sub-task link type exist. */
	public synchronized void setSubTasksEnabled(boolean enabled) {
		subTasksEnabled = enabled;
		if (enabled) {
			subTaskLinkType();
			boolean subTaskType = false;
			for (StandInIssueType type : issueTypes.values()) {
				subTaskType |= type.isSubTask();
			}
			if (!subTaskType) {
				addIssueType("Sub-task", null, SUBTASK_STYLE, "The sub-task of the issue", "/images/icons/issue_subtask.gif");
			}
		}
	}

	public synchronized StandInLinkType subTaskLinkType() {
		for (StandInLinkType type : linkTypes.values()) {
			if (type.isSubTaskLinkType()) {
				return type;
			}
		}
		return addLinkType(SUBTASK_LINK_NAME, "jira_subtask_outward", "jira_subtask_inward", SUBTASK_STYLE);
	}

	public synchronized StandInLinkType addLinkType(String name, String outward, String inward, String style) {
		if (name == null || name.trim().isEmpty()) {
			throw new CreateException("A link type needs a name");
		}
		StandInLinkType type = new StandInLinkType(store.nextId(), name.trim(), outward, inward, style);
		linkTypes.put(type.getId(), type);
		return type;
	}

	public synchronized StandInLinkType getLinkType(Long id) {
		return id == null ? null : linkTypes.get(id);
	}

	public synchronized List<StandInLinkType> getLinkTypes() {
		return new ArrayList<StandInLinkType>(linkTypes.values());
	}

	public synchronized void updateLinkType(Long id, String name, String outward, String inward) {
		StandInLinkType type = linkTypes.get(id);
		if (type == null) {
			throw new IllegalArgumentException("no link type with id " + id);
		}
		type.name = name;
		type.outward = outward;
		type.inward = inward;
	}

	public synchronized void removeLinkType(Long id) {
		linkTypes.remove(id);
		links.values().removeIf(link -> link.typeId.equals(id));
	}

	/** Links source to destination (once per type); the sequence orders a parent's sub-tasks. */
	public synchronized IssueLink addLink(Long sourceId, Long destinationId, Long typeId, Long sequence) {
		if (!issues.containsKey(sourceId) || !issues.containsKey(destinationId)) {
			throw new CreateException("no issue with id " + (issues.containsKey(sourceId) ? destinationId : sourceId));
		}
		if (!linkTypes.containsKey(typeId)) {
			throw new CreateException("no link type with id " + typeId);
		}
		for (StandInLink link : links.values()) {
			if (link.sourceId.equals(sourceId) && link.destinationId.equals(destinationId) && link.typeId.equals(typeId)) {
				return link;
			}
		}
		StandInLink link = new StandInLink(this, store.nextId(), typeId, sourceId, destinationId, sequence);
		links.put(link.getId(), link);
		return link;
	}

	public synchronized void removeLink(Long id) {
		if (links.remove(id) == null) {
			throw new RemoveException("no issue link with id " + id);
		}
	}

	/** The links of a type (typeId), from an issue (sourceId) or to one (destinationId); null matches any. */
	public synchronized List<IssueLink> getLinks(Long typeId, Long sourceId, Long destinationId) {
		List<IssueLink> found = new ArrayList<IssueLink>();
		for (StandInLink link : links.values()) {
			if ((typeId == null || typeId.equals(link.typeId)) && (sourceId == null || sourceId.equals(link.sourceId))
					&& (destinationId == null || destinationId.equals(link.destinationId))) {
				found.add(link);
			}
		}
		return found;
	}

	/** Makes subTask a sub-task of parent: the parent id and the sub-task link. */
	public IssueLink makeSubTask(Issue parent, Issue subTask) {
		synchronized (this) {
			StandInIssue stored = stored(subTask);
			stored(parent);
			stored.parentId = parent.getId();
			if (subTask instanceof StandInIssue) {
				((StandInIssue) subTask).parentId = parent.getId();
			}
			long sequence = getLinks(subTaskLinkType().getId(), parent.getId(), null).size();
			return addLink(parent.getId(), subTask.getId(), subTaskLinkType().getId(), sequence);
		}
	}

	// ---- comments and worklogs

	public synchronized Comment addComment(Long issueId, String author, String body) {
		if (!issues.containsKey(issueId)) {
			throw new CreateException("no issue with id " + issueId);
		}
		StandInComment comment = new StandInComment(this, store.nextId(), issueId, author, body, new Date());
		comments.put(comment.getId(), comment);
		return comment;
	}

	public synchronized List<Comment> getComments(Long issueId) {
		List<Comment> found = new ArrayList<Comment>();
		for (StandInComment comment : comments.values()) {
			if (comment.issueId.equals(issueId)) {
				found.add(comment);
			}
		}
		return found;
	}

	/**
	 * Logs work: adds the seconds to the issue's time spent and sets its remaining estimate to
	 * newEstimate, or (null) lowers it by the seconds, not below zero.
	 */
	public synchronized Worklog addWorklog(Long issueId, String author, Date startDate, long seconds, String comment, Long newEstimate) {
		StandInIssue stored = issues.get(issueId);
		if (stored == null) {
			throw new CreateException("no issue with id " + issueId);
		}
		StandInWorklog worklog = new StandInWorklog(this, store.nextId(), issueId, author, startDate == null ? new Date() : startDate, seconds,
				comment, new Date());
		worklogs.put(worklog.getId(), worklog);
		stored.timeSpent = (stored.timeSpent == null ? 0 : stored.timeSpent) + seconds;
		if (newEstimate != null) {
			stored.estimate = newEstimate;
		} else if (stored.estimate != null) {
			stored.estimate = Math.max(0, stored.estimate - seconds);
		}
		return worklog;
	}

	public synchronized List<Worklog> getWorklogs(Long issueId) {
		List<Worklog> found = new ArrayList<Worklog>();
		for (StandInWorklog worklog : worklogs.values()) {
			if (worklog.issueId.equals(issueId)) {
				found.add(worklog);
			}
		}
		return found;
	}

	public synchronized Worklog getWorklog(Long id) {
		return id == null ? null : worklogs.get(id);
	}

	// ---- saved filters

	public synchronized SearchRequest addFilter(SearchRequest filter, boolean shared, boolean favourite) {
		filter.setId(store.nextId());
		SavedFilter saved = new SavedFilter(filter, shared);
		if (favourite && filter.getOwnerUserName() != null) {
			saved.favouriteOf.add(filter.getOwnerUserName());
		}
		filters.put(filter.getId(), saved);
		return filter;
	}

	public synchronized void setFavourite(Long filterId, String userName, boolean favourite) {
		SavedFilter saved = filters.get(filterId);
		if (saved == null) {
			throw new IllegalArgumentException("no filter with id " + filterId);
		}
		if (favourite) {
			saved.favouriteOf.add(userName);
		} else {
			saved.favouriteOf.remove(userName);
		}
	}

	/** The filter if the user may see it (owner, or shared with every user), else null. */
	public synchronized SearchRequest getFilter(Long id, String userName) {
		SavedFilter saved = id == null ? null : filters.get(id);
		return saved != null && saved.visibleTo(userName) ? saved.filter : null;
	}

	/** The filters the user may see. */
	public synchronized List<SearchRequest> getFilters(String userName) {
		List<SearchRequest> found = new ArrayList<SearchRequest>();
		for (SavedFilter saved : filters.values()) {
			if (saved.visibleTo(userName)) {
				found.add(saved.filter);
			}
		}
		return found;
	}

	public synchronized List<SearchRequest> getFavouriteFilters(String userName) {
		List<SearchRequest> found = new ArrayList<SearchRequest>();
		for (SavedFilter saved : filters.values()) {
			if (saved.visibleTo(userName) && saved.favouriteOf.contains(userName)) {
				found.add(saved.filter);
			}
		}
		return found;
	}

	public synchronized boolean isFavourite(Long filterId, String userName) {
		SavedFilter saved = filters.get(filterId);
		return saved != null && saved.favouriteOf.contains(userName);
	}

	private static final class SavedFilter {
		final SearchRequest filter;
		final boolean shared;
		final Set<String> favouriteOf = new HashSet<String>();

		SavedFilter(SearchRequest filter, boolean shared) {
			this.filter = filter;
			this.shared = shared;
		}

		/**
		 * Visibility in this stub is only the owner or, when shared, every named user. Jira can
		 * also share a filter with groups, projects and project roles, and none of those are
		 * modelled here.
		 */
		boolean visibleTo(String userName) {
			return userName != null && (shared || userName.equals(filter.getOwnerUserName()));
		}
	}

	/** The host's address, for making icon paths absolute. */
	static String baseUrl() {
		ApplicationProperties properties = Components.get(ApplicationProperties.class);
		String base = properties == null ? null : properties.getString(APKeys.JIRA_BASEURL);
		return base == null ? "" : base;
	}

	static GenericValue row(String entityName, Object... namesAndValues) {
		Map<String, Object> fields = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return new GenericValue(entityName, fields);
	}

	// ---- the stored things

	public static final class StandInIssueType extends StandInNamed<IssueType, String> implements IssueType {
		private final String description;
		private final String style;
		private final String iconUrl;
		private final long sequence;

		StandInIssueType(String id, String name, String description, String style, String iconUrl, long sequence) {
			super(IssueType.class, IssueType::getId, id, name);
			this.description = description;
			this.style = style;
			this.iconUrl = iconUrl;
			this.sequence = sequence;
		}

		public String getDescription() {
			return description;
		}

		public boolean isSubTask() {
			return SUBTASK_STYLE.equals(style);
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public GenericValue getGenericValue() {
			return row("IssueType", "id", getId(), "name", name, "description", description, "style", style, "iconurl", iconUrl, "sequence", sequence);
		}
	}

	public static final class StandInStatus extends StandInNamed<Status, String> implements Status {
		private final String description;
		private final String iconUrl;
		private final long sequence;

		StandInStatus(String id, String name, String description, String iconUrl, long sequence) {
			super(Status.class, Status::getId, id, name);
			this.description = description;
			this.iconUrl = iconUrl;
			this.sequence = sequence;
		}

		public String getDescription() {
			return description;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		/** The icon's absolute address. */
		public String getIconUrlHtml() {
			return iconUrl != null && iconUrl.startsWith("/") ? baseUrl() + iconUrl : iconUrl;
		}

		public long getSequence() {
			return sequence;
		}

		public GenericValue getGenericValue() {
			return row("Status", "id", getId(), "name", name, "description", description, "iconurl", iconUrl, "sequence", sequence);
		}
	}

	public static final class StandInPriority extends StandInNamed<Priority, String> implements Priority {
		private final String iconUrl;

		StandInPriority(String id, String name, String iconUrl) {
			super(Priority.class, Priority::getId, id, name);
			this.iconUrl = iconUrl;
		}

		public String getIconUrl() {
			return iconUrl;
		}
	}

	/** A resolution (the plugin names no resolution type; only "resolution is EMPTY" is searched). */
	public static final class Resolution {
		public final String id;
		public final String name;

		Resolution(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	static final class StandInCategory extends StandInNamed<ProjectCategory, Long> implements ProjectCategory {
		private final String description;

		StandInCategory(Long id, String name, String description) {
			super(ProjectCategory.class, ProjectCategory::getId, id, name);
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	public static final class StandInLinkType extends StandInNamed<IssueLinkType, Long> implements IssueLinkType {
		private volatile String outward;
		private volatile String inward;
		private final String style;

		StandInLinkType(Long id, String name, String outward, String inward, String style) {
			super(IssueLinkType.class, IssueLinkType::getId, id, name);
			this.outward = outward;
			this.inward = inward;
			this.style = style;
		}

		public String getOutward() {
			return outward;
		}

		public String getInward() {
			return inward;
		}

		public String getStyle() {
			return style;
		}

		public boolean isSubTaskLinkType() {
			return SUBTASK_STYLE.equals(style);
		}

		public boolean isSystemLinkType() {
			return style != null && style.startsWith("jira_");
		}
	}

	static final class StandInLink implements IssueLink {
		private final IssueStore issues;
		private final Long id;
		final Long typeId;
		final Long sourceId;
		final Long destinationId;
		private final Long sequence;

		StandInLink(IssueStore issues, Long id, Long typeId, Long sourceId, Long destinationId, Long sequence) {
			this.issues = issues;
			this.id = id;
			this.typeId = typeId;
			this.sourceId = sourceId;
			this.destinationId = destinationId;
			this.sequence = sequence;
		}

		public Long getId() {
			return id;
		}

		public Long getLinkTypeId() {
			return typeId;
		}

		public IssueLinkType getIssueLinkType() {
			return issues.getLinkType(typeId);
		}

		public Long getSourceId() {
			return sourceId;
		}

		public Long getDestinationId() {
			return destinationId;
		}

		public Issue getSourceObject() {
			return issues.getIssue(sourceId);
		}

		public Issue getDestinationObject() {
			return issues.getIssue(destinationId);
		}

		public Long getSequence() {
			return sequence;
		}

		@Override
		public String toString() {
			return sourceId + " -" + typeId + "-> " + destinationId;
		}
	}

	/** What a comment and a worklog share: an id, the issue, the author and when it was made. */
	abstract static class StandInIssueEntry {
		private final IssueStore issues;
		private final Long id;
		final Long issueId;
		private final String author;
		private final Date created;

		StandInIssueEntry(IssueStore issues, Long id, Long issueId, String author, Date created) {
			this.issues = issues;
			this.id = id;
			this.issueId = issueId;
			this.author = author;
			this.created = created;
		}

		public Long getId() {
			return id;
		}

		public Issue getIssue() {
			return issues.getIssue(issueId);
		}

		public String getAuthor() {
			return author;
		}

		public Date getCreated() {
			return created;
		}

		User authorUser() {
			return issues.store.getUser(author);
		}
	}

	static final class StandInComment extends StandInIssueEntry implements Comment {
		private final String body;

		StandInComment(IssueStore issues, Long id, Long issueId, String author, String body, Date created) {
			super(issues, id, issueId, author, created);
			this.body = body;
		}

		public String getAuthorFullName() {
			User user = authorUser();
			return user == null ? getAuthor() : user.getDisplayName();
		}

		public String getBody() {
			return body;
		}

		/**
		 * In this stub this always gives the creation date, because comments here are never
		 * edited. In Jira the updated date moves when a comment is edited.
		 */
		public Date getUpdated() {
			return getCreated();
		}
	}

	static final class StandInWorklog extends StandInIssueEntry implements Worklog {
		private final Date startDate;
		private final long timeSpent;
		private final String comment;

		StandInWorklog(IssueStore issues, Long id, Long issueId, String author, Date startDate, long timeSpent, String comment, Date created) {
			super(issues, id, issueId, author, created);
			this.startDate = startDate;
			this.timeSpent = timeSpent;
			this.comment = comment;
		}

		public String getComment() {
			return comment;
		}

		public Date getStartDate() {
			return startDate;
		}

		public Long getTimeSpent() {
			return timeSpent;
		}
	}
}
