/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ofbiz.core.entity.GenericValue;

/** The issue components of the host, over one IssueStore. */
public final class IssueManagers {

	private IssueManagers() {
	}

	static StandInIssue standIn(Issue issue) {
		if (!(issue instanceof StandInIssue)) {
			throw new IllegalArgumentException("not an issue of the stand-in: " + issue);
		}
		return (StandInIssue) issue;
	}

	/** IssueManager, IssueFactory and IssueIndexManager (searches read the live store, so there is no index to rebuild). */
	public static class Issues implements IssueManager, IssueFactory, IssueIndexManager {
		private final IssueStore issues;

		public Issues(IssueStore issues) {
			this.issues = issues;
		}

		public MutableIssue getIssue() {
			return issues.newIssue();
		}

		public MutableIssue getIssueObject(String key) {
			return issues.getIssue(key);
		}

		public MutableIssue getIssueObject(Long id) {
			return issues.getIssue(id);
		}

		public Collection<Long> getIssueIdsForProject(Long projectId) {
			return issues.getIssueIds(projectId);
		}

		/**
		 * Both create methods store the issue directly and ignore the remote user. No create
		 * workflow runs and no issue-created event is dispatched, unlike Jira's IssueManager,
		 * which creates issues through the workflow.
		 */
		public Issue createIssueObject(User remoteUser, Issue issue) {
			return issues.create(standIn(issue));
		}

		public Issue createIssueObject(User remoteUser, Map<String, Object> fields) {
			Object issue = fields.get("issue");
			if (!(issue instanceof Issue)) {
				throw new CreateException("no issue object under \"issue\"");
			}
			return issues.create(standIn((Issue) issue));
		}

		public GenericValue createIssue(User remoteUser, Issue issue) {
			return issues.create(standIn(issue)).getGenericValue();
		}

		/**
		 * The user, event option and mail flag are all ignored, so no issue-updated event is
		 * dispatched and no mail is sent. Jira's IssueManager dispatches the event as the option
		 * says and sends mail when asked.
		 */
		public Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
			return issues.update(standIn(issue));
		}

		public void deleteIssueNoEvent(Issue issue) {
			if (issue == null || issue.getId() == null) {
				throw new RemoveException("no issue to delete");
			}
			issues.delete(issue.getId());
		}

		public void reIndex(Issue issue) {
			if (issue == null || issue.getId() == null || issues.getIssue(issue.getId()) == null) {
				throw new IndexException("issue " + issue + " is not stored");
			}
		}
	}

	/**
	 * IssueService: the parameters are applied to a fresh copy of the issue (custom field strings
	 * through CustomField.getValueFromStrings, a value equal to the stored one left unchanged);
	 * update stores that copy, so the field types' updateValue runs.
	 */
	public static class Service implements IssueService {
		private final IssueStore issues;
		private final PermissionManager permissions;

		public Service(IssueStore issues, PermissionManager permissions) {
			this.issues = issues;
			this.permissions = permissions;
		}

		public IssueInputParameters newIssueInputParameters() {
			return new IssueInputParametersImpl();
		}

		public IssueResult getIssue(User user, Long issueId) {
			return readable(user, issues.getIssue(issueId));
		}

		public IssueResult getIssue(User user, String key) {
			return readable(user, issues.getIssue(key));
		}

		private IssueResult readable(User user, StandInIssue issue) {
			ErrorCollection errors = new SimpleErrorCollection();
			if (issue == null) {
				errors.addErrorMessage("The issue no longer exists.");
			} else if (!permissions.hasPermission(Permissions.BROWSE, issue, user)) {
				errors.addErrorMessage("You do not have the permission to see the specified issue.");
				issue = null;
			}
			return new IssueResult(issue, errors);
		}

		public UpdateValidationResult validateUpdate(User user, Long issueId, IssueInputParameters parameters) {
			ErrorCollection errors = new SimpleErrorCollection();
			StandInIssue issue = issues.getIssue(issueId);
			if (issue == null) {
				errors.addErrorMessage("The issue no longer exists.");
				return new UpdateValidationResult(null, errors);
			}
			if (!permissions.hasPermission(Permissions.EDIT_ISSUE, issue, user)) {
				errors.addErrorMessage("You do not have permission to edit issues in this project.");
				return new UpdateValidationResult(issue, errors);
			}
			apply(parameters, issue, errors);
			return new UpdateValidationResult(issue, errors);
		}

		public IssueResult update(User user, UpdateValidationResult result) {
			if (result == null || !result.isValid()) {
				return new IssueResult(result == null ? null : result.getIssue(),
						result == null ? new SimpleErrorCollection() : result.getErrorCollection());
			}
			StandInIssue issue = issues.update(standIn(result.getIssue()));
			return new IssueResult(issue, new SimpleErrorCollection());
		}

		public CreateValidationResult validateCreate(User user, IssueInputParameters parameters) {
			ErrorCollection errors = new SimpleErrorCollection();
			StandInIssue issue = issues.newIssue();
			issue.setReporterId(user == null ? null : user.getName());
			apply(parameters, issue, errors);
			if (issues.getStore().getProject(issue.getProjectId()) == null) {
				errors.addError("pid", "You must specify a valid project.");
			} else if (!permissions.hasPermission(Permissions.CREATE_ISSUE, issue.getProjectObject(), user)) {
				errors.addErrorMessage("You do not have permission to create issues in this project.");
			}
			if (issue.getIssueTypeObject() == null) {
				errors.addError("issuetype", "You must specify a valid issue type.");
			}
			if (issue.getSummary() == null || issue.getSummary().trim().isEmpty()) {
				errors.addError("summary", "You must specify a summary of the issue.");
			}
			return new CreateValidationResult(issue, errors);
		}

		public IssueResult create(User user, CreateValidationResult result) {
			if (result == null || !result.isValid()) {
				return new IssueResult(null, result == null ? new SimpleErrorCollection() : result.getErrorCollection());
			}
			return new IssueResult(issues.create(standIn(result.getIssue())), new SimpleErrorCollection());
		}

		/** Sets the given system fields, then the custom fields, on the issue; errors for values that do not fit. */
		private void apply(IssueInputParameters parameters, StandInIssue issue, ErrorCollection errors) {
			Store store = issues.getStore();
			// Only the system field keys tested below are read; any other key is skipped with no
			// error. Jira's IssueService also validates and sets fields such as components,
			// versions, due date and environment.
			for (Map.Entry<String, String> entry : parameters.getSystemFieldValues().entrySet()) {
				String value = entry.getValue() == null || entry.getValue().trim().isEmpty() ? null : entry.getValue().trim();
				String field = entry.getKey();
				if ("summary".equals(field)) {
					if (value == null) {
						errors.addError(field, "You must specify a summary of the issue.");
					}
					issue.setSummary(value);
				} else if ("description".equals(field)) {
					issue.setDescription(entry.getValue());
				} else if ("priority".equals(field)) {
					if (value != null && issues.getPriority(value) == null) {
						errors.addError(field, "The priority selected is invalid.");
					}
					issue.setPriorityId(value);
				} else if ("assignee".equals(field) || "reporter".equals(field)) {
					if (value != null && store.getUser(value) == null) {
						errors.addError(field, "User '" + value + "' does not exist.");
					}
					if ("assignee".equals(field)) {
						issue.setAssigneeId(value);
					} else {
						issue.setReporterId(value);
					}
				} else if ("project".equals(field)) {
					issue.setProjectId(value == null ? null : Long.valueOf(value));
				} else if ("issuetype".equals(field)) {
					if (value == null || issues.getIssueType(value) == null) {
						errors.addError(field, "The issue type selected is invalid.");
					}
					issue.issueTypeId = value;
				} else if ("status".equals(field)) {
					if (value == null || issues.getStatus(value) == null) {
						errors.addError(field, "The status selected is invalid.");
					}
					issue.setStatusId(value);
				}
			}
			CustomFieldManager fields = Components.get(CustomFieldManager.class);
			for (Map.Entry<String, String[]> entry : parameters.getCustomFieldValues().entrySet()) {
				CustomField field = fields == null ? null : fields.getCustomFieldObject(entry.getKey());
				if (field == null) {
					errors.addError(entry.getKey(), "There is no custom field " + entry.getKey() + ".");
					continue;
				}
				try {
					Object value = field.getValueFromStrings(issue, entry.getValue());
					if (!IssuePages.sameValue(field.getValue(issue), value)) {
						issue.setCustomFieldValue(field, value);
					}
				} catch (IllegalArgumentException e) {
					errors.addError(field.getId(), e.getMessage());
				}
			}
		}
	}

	/** IssueLinkManager, IssueLinkTypeManager and SubTaskManager. */
	public static class Links implements IssueLinkManager, IssueLinkTypeManager, SubTaskManager {
		private final IssueStore issues;

		public Links(IssueStore issues) {
			this.issues = issues;
		}

		public boolean isLinkingEnabled() {
			return issues.isLinkingEnabled();
		}

		public Collection<IssueLink> getIssueLinks(Long linkTypeId) {
			return issues.getLinks(linkTypeId, null, null);
		}

		public List<IssueLink> getOutwardLinks(Long sourceIssueId) {
			return issues.getLinks(null, sourceIssueId, null);
		}

		public List<IssueLink> getInwardLinks(Long destinationIssueId) {
			return issues.getLinks(null, null, destinationIssueId);
		}

		public void createIssueLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence, User remoteUser) {
			issues.addLink(sourceId, destinationId, linkTypeId, sequence);
		}

		public void removeIssueLink(IssueLink link, User remoteUser) {
			issues.removeLink(link.getId());
		}

		public void createIssueLinkType(String name, String outward, String inward, String style) {
			issues.addLinkType(name, outward, inward, style);
		}

		public IssueLinkType getIssueLinkType(Long id) {
			return issues.getLinkType(id);
		}

		public Collection<IssueLinkType> getIssueLinkTypes() {
			List<IssueLinkType> types = new ArrayList<IssueLinkType>();
			for (IssueLinkType type : issues.getLinkTypes()) {
				if (!type.isSystemLinkType()) {
					types.add(type);
				}
			}
			return types;
		}

		public Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
			List<IssueLinkType> types = new ArrayList<IssueLinkType>();
			for (IssueLinkType type : issues.getLinkTypes()) {
				if (type.getName().equals(name)) {
					types.add(type);
				}
			}
			return types;
		}

		public void updateIssueLinkType(IssueLinkType type, String name, String outward, String inward) {
			issues.updateLinkType(type.getId(), name, outward, inward);
		}

		public void removeIssueLinkType(Long id) {
			issues.removeLinkType(id);
		}

		public boolean isSubTasksEnabled() {
			return issues.isSubTasksEnabled();
		}

		public void enableSubTasks() {
			issues.setSubTasksEnabled(true);
		}

		public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, User remoteUser) {
			if (!issues.isSubTasksEnabled()) {
				throw new CreateException("Sub-tasks are disabled.");
			}
			issues.makeSubTask(parentIssue, subTaskIssue);
		}
	}

	/** ConstantsManager, IssueTypeManager and StatusManager. */
	public static class Constants implements ConstantsManager, IssueTypeManager, StatusManager {
		private final IssueStore issues;

		public Constants(IssueStore issues) {
			this.issues = issues;
		}

		public IssueType getIssueTypeObject(String id) {
			return issues.getIssueType(id);
		}

		public Collection<IssueType> getAllIssueTypeObjects() {
			return issues.getIssueTypes();
		}

		public Collection<IssueType> getIssueTypes() {
			return issues.getIssueTypes();
		}

		public List<String> getAllIssueTypeIds() {
			List<String> ids = new ArrayList<String>();
			for (IssueType type : issues.getIssueTypes()) {
				ids.add(type.getId());
			}
			return ids;
		}

		public IssueType insertIssueType(String name, Long sequence, String style, String description, String iconUrl) {
			return issues.addIssueType(name, sequence, style, description, iconUrl);
		}

		public Status getStatusObject(String id) {
			return issues.getStatus(id);
		}

		public Status getStatusByName(String name) {
			return name == null ? null : issues.getStatusByName(name);
		}

		public Collection<Status> getStatusObjects() {
			return issues.getStatuses();
		}

		public Status createStatus(String name, String description, String iconUrl) {
			return issues.addStatus(name, description, iconUrl);
		}

		public Priority getPriorityObject(String id) {
			return issues.getPriority(id);
		}

		public Collection<Priority> getPriorityObjects() {
			return issues.getPriorities();
		}
	}

	/** CommentManager; also the change history and mail template components, which the plugin only fetches. */
	public static class Comments implements CommentManager, ChangeHistoryManager, TemplateIssueFactory {
		private final IssueStore issues;

		public Comments(IssueStore issues) {
			this.issues = issues;
		}

		public List<Comment> getComments(Issue issue) {
			return issue == null || issue.getId() == null ? new ArrayList<Comment>() : issues.getComments(issue.getId());
		}

		/**
		 * dispatchEvent is ignored, so no comment event fires even when it is true, unlike Jira's
		 * CommentManager.
		 */
		public Comment create(Issue issue, String author, String body, boolean dispatchEvent) {
			return issues.addComment(issue.getId(), author, body);
		}
	}

	/** WorklogManager and WorklogService. Durations: "3h", "1d 2h", "1w", "30m" (a day is 8h, a week 5d; a bare number is minutes). */
	public static class Worklogs implements WorklogManager, WorklogService {
		private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm]?)");
		private final IssueStore issues;

		public Worklogs(IssueStore issues) {
			this.issues = issues;
		}

		public List<Worklog> getByIssue(Issue issue) {
			return issues.getWorklogs(issue.getId());
		}

		public Worklog getById(Long id) {
			return issues.getWorklog(id);
		}

		/** Seconds of a duration; null when the text is not one. */
		static Long seconds(String duration) {
			if (duration == null || duration.trim().isEmpty()) {
				return null;
			}
			String text = duration.trim().toLowerCase();
			Matcher matcher = PART.matcher(text);
			double seconds = 0;
			int end = 0;
			while (matcher.find()) {
				if (!text.substring(end, matcher.start()).trim().isEmpty()) {
					return null;
				}
				double amount = Double.parseDouble(matcher.group(1));
				String unit = matcher.group(2);
				// The hours per day and days per week are fixed at 8 and 5 here, while in Jira
				// they come from the time tracking settings.
				seconds += amount * ("w".equals(unit) ? 5 * 8 * 3600 : "d".equals(unit) ? 8 * 3600 : "h".equals(unit) ? 3600 : 60);
				end = matcher.end();
			}
			return end == 0 || !text.substring(end).trim().isEmpty() ? null : Math.round(seconds);
		}

		/**
		 * Unlike Jira's WorklogService, this does not check that time tracking is on or that the
		 * user may log work on the issue. It checks only the login, that the issue still exists
		 * and the durations.
		 */
		public WorklogResult validateCreate(JiraServiceContext context, WorklogNewEstimateInputParameters parameters) {
			ErrorCollection errors = context.getErrorCollection();
			Issue issue = parameters.getIssue();
			User user = context.getLoggedInUser();
			if (user == null) {
				errors.addErrorMessage("You must be logged in to log work.");
			}
			if (issue == null || issue.getId() == null || issues.getIssue(issue.getId()) == null) {
				errors.addErrorMessage("The issue no longer exists.");
			}
			Long seconds = seconds(parameters.getTimeSpent());
			if (seconds == null || seconds <= 0) {
				errors.addError("timeLogged", "Invalid time duration entered.");
			}
			Long newEstimate = null;
			if (parameters.getNewEstimate() != null) {
				newEstimate = seconds(parameters.getNewEstimate());
				if (newEstimate == null) {
					errors.addError("newEstimate", "Invalid new estimate entered.");
				}
			}
			if (errors.hasAnyErrors()) {
				return null;
			}
			return new Pending(issues, issue, user.getName(), parameters.getStartDate(), seconds, parameters.getComment(), newEstimate);
		}

		/**
		 * The validated new estimate and dispatchEvent are ignored, and the issue's remaining
		 * estimate is left unchanged. Jira's auto-adjust lowers the remaining estimate by the time
		 * spent.
		 */
		public Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext context, WorklogResult result, boolean dispatchEvent) {
			if (result == null) {
				return null;
			}
			Worklog w = result.getWorklog();
			return issues.addWorklog(w.getIssue().getId(), w.getAuthor(), w.getStartDate(), w.getTimeSpent(), w.getComment(), null);
		}

		/** A validated worklog, not stored yet. */
		static final class Pending implements WorklogResult, Worklog {
			private final IssueStore issues;
			private final Issue issue;
			private final String author;
			private final Date startDate;
			private final long seconds;
			private final String comment;
			private final Long newEstimate;

			Pending(IssueStore issues, Issue issue, String author, Date startDate, long seconds, String comment, Long newEstimate) {
				this.issues = issues;
				this.issue = issue;
				this.author = author;
				this.startDate = startDate == null ? new Date() : startDate;
				this.seconds = seconds;
				this.comment = comment;
				this.newEstimate = newEstimate;
			}

			public Worklog getWorklog() {
				return this;
			}

			public Long getNewEstimate() {
				return newEstimate;
			}

			public Long getId() {
				return null;
			}

			public Issue getIssue() {
				return issues.getIssue(issue.getId());
			}

			public String getAuthor() {
				return author;
			}

			public String getComment() {
				return comment;
			}

			public Date getStartDate() {
				return startDate;
			}

			public Long getTimeSpent() {
				return seconds;
			}

			public Date getCreated() {
				return null;
			}
		}
	}
}
