/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file's issue part, loaded after users and projects:
 * <pre>
 * "projects": [{..., "category": "name"}],
 * "issues": [{"key"?: "ABC-7", "project": "ABC", "type": "Bug", "summary", "description", "status"?: "Open",
 *             "priority"?: "Major", "resolution"?, "assignee", "reporter", "created"?: "yyyy-MM-dd",
 *             "fixVersions": [names], "affectsVersions": [names], "components": [names], "parent"?: "ABC-1",
 *             "originalEstimate"?: "2d", "worklogs"?: [{"author", "started": "yyyy-MM-dd", "timeSpent": "3h", "comment"?}],
 *             "fields": {"custom field name": "text" | ["option value", ..]}}],
 * "filters": [{"name", "description", "jql", "owner", "shared"?: false, "favourite"?: true}]
 * </pre>
 * "fields" is applied only for custom fields that exist at load time, through CustomField.createValue:
 * select fields get the options with those values (made when missing), other fields the text.
 */
final class IssueData {

	private IssueData() {
	}

	static void load(JSONObject data, Store store) throws java.text.ParseException {
		IssueStore issues = Components.get(IssueStore.class);
		for (Object o : DataFile.array(data, "projects")) {
			JSONObject p = (JSONObject) o;
			Object categoryName = p.opt("category");
			if (categoryName != null) {
				ProjectCategory category = issues.getCategoryByName(categoryName.toString());
				if (category == null) {
					category = issues.addCategory(categoryName.toString(), null);
				}
				issues.setCategory(store.getProject(p.getString("key")), category);
			}
		}
		Map<StandInIssue, String> parents = new LinkedHashMap<StandInIssue, String>();
		for (Object o : DataFile.array(data, "issues")) {
			JSONObject json = (JSONObject) o;
			StandInIssue issue = issue(json, store, issues);
			issues.create(issue);
			if (json.has("fields")) {
				fields(json.getJSONObject("fields"), issue);
			}
			for (Object w : DataFile.array(json, "worklogs")) {
				JSONObject worklog = (JSONObject) w;
				String author = user(worklog, "author", store, "worklog of issue " + issue.getKey());
				Long seconds = IssueManagers.Worklogs.seconds(worklog.getString("timeSpent"));
				if (seconds == null) {
					throw new IllegalArgumentException("worklog of issue " + issue.getKey() + ": no duration " + worklog.getString("timeSpent"));
				}
				issues.addWorklog(issue.getId(), author, new java.text.SimpleDateFormat("yyyy-MM-dd").parse(worklog.getString("started")), seconds,
						(String) worklog.opt("comment"), null);
			}
			if (json.opt("parent") != null) {
				parents.put(issue, json.getString("parent"));
			}
		}
		for (Map.Entry<StandInIssue, String> entry : parents.entrySet()) {
			StandInIssue parent = issues.getIssue(entry.getValue());
			if (parent == null) {
				throw new IllegalArgumentException("issue " + entry.getKey().getKey() + ": no parent issue " + entry.getValue());
			}
			issues.makeSubTask(parent, entry.getKey());
		}
		for (Object o : DataFile.array(data, "filters")) {
			JSONObject f = (JSONObject) o;
			String owner = f.getString("owner");
			if (store.getUser(owner) == null) {
				throw new IllegalArgumentException("filter " + f.opt("name") + ": no user " + owner);
			}
			SearchRequest filter = new SearchRequest(JqlParser.parse((String) f.opt("jql")), owner, f.getString("name"), (String) f.opt("description"));
			issues.addFilter(filter, Boolean.TRUE.equals(f.opt("shared")), !Boolean.FALSE.equals(f.opt("favourite")));
		}
	}

	private static StandInIssue issue(JSONObject json, Store store, IssueStore issues) throws java.text.ParseException {
		String what = "issue " + (json.opt("key") != null ? json.opt("key") : json.opt("summary"));
		Store.StandInProject project = store.getProject(json.getString("project"));
		if (project == null) {
			throw new IllegalArgumentException(what + ": no project " + json.getString("project"));
		}
		IssueType type = issues.getIssueTypeByName(json.getString("type"));
		if (type == null) {
			type = issues.getIssueType(json.getString("type"));
		}
		if (type == null) {
			throw new IllegalArgumentException(what + ": no issue type " + json.getString("type"));
		}
		StandInIssue issue = issues.newIssue();
		issue.key = (String) json.opt("key");
		issue.setProjectId(project.getId());
		issue.setIssueTypeObject(type);
		issue.setSummary(json.getString("summary"));
		issue.setDescription((String) json.opt("description"));
		issue.setReporterId(user(json, "reporter", store, what));
		issue.setAssigneeId(user(json, "assignee", store, what));
		if (json.opt("status") != null) {
			IssueStore.StandInStatus status = issues.getStatusByName(json.getString("status"));
			if (status == null) {
				throw new IllegalArgumentException(what + ": no status " + json.getString("status"));
			}
			issue.setStatusId(status.getId());
		}
		String priority = json.opt("priority") == null ? "Major" : json.getString("priority");
		if (issues.getPriorityByName(priority) == null) {
			throw new IllegalArgumentException(what + ": no priority " + priority);
		}
		issue.setPriorityId(issues.getPriorityByName(priority).getId());
		if (json.opt("resolution") != null) {
			IssueStore.Resolution resolution = issues.findResolution(json.getString("resolution"));
			if (resolution == null) {
				throw new IllegalArgumentException(what + ": no resolution " + json.getString("resolution"));
			}
			issue.setResolutionId(resolution.id);
		}
		if (json.opt("created") != null) {
			issue.setCreated(new Timestamp(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(json.getString("created")).getTime()));
		}
		if (json.opt("originalEstimate") != null) {
			Long estimate = IssueManagers.Worklogs.seconds(json.getString("originalEstimate"));
			if (estimate == null) {
				throw new IllegalArgumentException(what + ": no duration " + json.getString("originalEstimate"));
			}
			issue.setOriginalEstimate(estimate);
		}
		issue.setFixVersions(versions(project, json, "fixVersions", what));
		issue.setAffectedVersions(versions(project, json, "affectsVersions", what));
		List<ProjectComponent> components = new ArrayList<ProjectComponent>();
		for (Object name : DataFile.array(json, "components")) {
			ProjectComponent found = null;
			for (ProjectComponent component : project.getProjectComponents()) {
				if (component.getName().equals(name.toString())) {
					found = component;
				}
			}
			if (found == null) {
				throw new IllegalArgumentException(what + ": no component " + name + " in " + project.getKey());
			}
			components.add(found);
		}
		issue.setComponentObjects(components);
		return issue;
	}

	private static String user(JSONObject json, String key, Store store, String what) {
		Object name = json.opt(key);
		if (name == null) {
			return null;
		}
		if (store.getUser(name.toString()) == null) {
			throw new IllegalArgumentException(what + ": no user " + name);
		}
		return name.toString();
	}

	private static List<Version> versions(Project project, JSONObject json, String key, String what) {
		List<Version> versions = new ArrayList<Version>();
		for (Object name : DataFile.array(json, key)) {
			Version found = null;
			for (Version version : project.getVersions()) {
				if (version.getName().equals(name.toString())) {
					found = version;
				}
			}
			if (found == null) {
				throw new IllegalArgumentException(what + ": no version " + name + " in " + project.getKey());
			}
			versions.add(found);
		}
		return versions;
	}

	/** Stores each named custom field's value; fields that do not exist (yet) are skipped. */
	private static void fields(JSONObject fields, StandInIssue issue) {
		CustomFieldManager manager = Components.get(CustomFieldManager.class);
		for (Iterator<?> names = fields.keys(); names.hasNext();) {
			String name = names.next().toString();
			CustomField field = manager == null ? null : manager.getCustomFieldObjectByName(name);
			if (field == null) {
				System.err.println("data file: issue " + issue.getKey() + ": no custom field " + name + " (yet); its value is skipped");
				continue;
			}
			Object json = fields.get(name);
			List<String> texts = new ArrayList<String>();
			if (json instanceof JSONArray) {
				JSONArray array = (JSONArray) json;
				for (int i = 0; i < array.length(); i++) {
					texts.add(array.get(i).toString());
				}
			} else if (json != null) {
				texts.add(json.toString());
			}
			Object value;
			if (field.getCustomFieldType() instanceof MultiSelectCFType) {
				value = options(field, issue, texts);
			} else {
				value = json instanceof JSONArray ? String.join(", ", texts) : texts.isEmpty() ? null : texts.get(0);
			}
			if (value != null) {
				field.createValue(issue, value);
			}
		}
	}

	/** The options with these values in the field's configuration for the issue, made when missing. */
	private static Collection<Option> options(CustomField field, StandInIssue issue, List<String> values) {
		FieldConfig config = field.getRelevantConfig(issue);
		if (config == null) {
			throw new IllegalArgumentException("issue " + issue.getKey() + ": the field " + field.getName() + " does not apply to it");
		}
		OptionsManager manager = Components.get(OptionsManager.class);
		List<Option> options = new ArrayList<Option>();
		for (String value : values) {
			Options existing = manager.getOptions(config);
			Option option = existing.getOptionForValue(value, null);
			if (option == null) {
				option = manager.createOption(config, null, (long) existing.size(), value);
			}
			options.add(option);
		}
		return options.isEmpty() ? null : options;
	}
}
