/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.Option;
import com.atlassian.jira.issue.fields.option.OptionSet;
import com.atlassian.jira.issue.fields.option.OptionSetManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The screens, and the issue type schemes. The stand-in starts with "Default Screen" (id 1; the
 * screen of create and edit, with the system fields on its tab "Field Tab"), and has one issue
 * type scheme, the default one, which holds every issue type of the ConstantsManager.
 */
public class Screens implements FieldScreenManager, IssueTypeSchemeManager, OptionSetManager {
	public static final Long DEFAULT_SCREEN_ID = 1L;
	private static final String[] DEFAULT_SCREEN_FIELDS = { "summary", "issuetype", "priority", "components", "versions",
			"fixVersions", "assignee", "reporter", "environment", "description" };

	private final Map<Long, FieldScreen> screens = new LinkedHashMap<Long, FieldScreen>();
	private final AtomicLong screenIds = new AtomicLong(10000);
	private final FieldConfigScheme defaultIssueTypeScheme;

	public Screens() {
		FieldScreen screen = new FieldScreenImpl(this);
		screen.setId(DEFAULT_SCREEN_ID);
		screen.setName("Default Screen");
		screen.setDescription("Allows to update all system fields.");
		FieldScreenTab tab = screen.addTab("Field Tab");
		for (String field : DEFAULT_SCREEN_FIELDS) {
			tab.addFieldScreenLayoutItem(field);
		}
		screens.put(screen.getId(), screen);
		Map<String, FieldConfig> configs = new LinkedHashMap<String, FieldConfig>();
		configs.put(null, new FieldConfig(10000L, "Default Configuration for Issue Type", "issuetype", null));
		defaultIssueTypeScheme = new FieldConfigScheme(10000L, "Default Issue Type Scheme", "Default issue type scheme is the list of global issue types.",
				configs, Collections.<JiraContextNode>singletonList(GlobalIssueContext.getInstance()));
	}

	public synchronized Collection<FieldScreen> getFieldScreens() {
		return new ArrayList<FieldScreen>(screens.values());
	}

	public synchronized FieldScreen getFieldScreen(Long id) {
		return screens.get(id);
	}

	public synchronized void createFieldScreen(FieldScreen screen) {
		if (screen.getId() == null) {
			screen.setId(screenIds.getAndIncrement());
		}
		screens.put(screen.getId(), screen);
	}

	public synchronized void removeFieldScreen(Long id) {
		screens.remove(id);
	}

	public List<FieldScreenTab> getFieldScreenTabs(FieldScreen screen) {
		return screen.getTabs();
	}

	/** The screens are the stored ones, so there is nothing to reload. */
	public void refresh() {
	}

	public FieldConfigScheme getDefaultIssueTypeScheme() {
		return defaultIssueTypeScheme;
	}

	public FieldConfigScheme getConfigScheme(Project project) {
		// The project is ignored: every project gets the default scheme here, whatever issue type
		// scheme Jira would have assigned to it.
		return defaultIssueTypeScheme;
	}

	/** Every issue type is in the default scheme; an id that names none is refused. */
	public void addOptionToDefault(String issueTypeId) {
		// Only checks the id here and adds nothing, since the default scheme already lists every
		// issue type, whereas Jira adds the issue type to its stored default scheme.
		if (Components.get(ConstantsManager.class).getIssueTypeObject(issueTypeId) == null) {
			throw new IllegalArgumentException("no issue type " + issueTypeId);
		}
	}

	/** The issue types of the default issue type scheme's configuration; no options for another configuration. */
	public OptionSet getOptionsForConfig(FieldConfig config) {
		final List<Option> options = new ArrayList<Option>();
		if (config != null && defaultIssueTypeScheme.getOneAndOnlyConfig().getId().equals(config.getId())
				&& "issuetype".equals(config.getFieldId())) {
			for (Object o : Components.get(ConstantsManager.class).getAllIssueTypeObjects()) {
				final IssueType issueType = (IssueType) o;
				options.add(new Option() {
					public String getId() {
						return issueType.getId();
					}

					public String getName() {
						return issueType.getName();
					}

					@Override
					public String toString() {
						return issueType.getName();
					}
				});
			}
		}
		return new OptionSet() {
			public Collection<Option> getOptions() {
				return options;
			}
		};
	}
}
