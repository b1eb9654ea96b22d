/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.bc.issue.search.QueryContextConverter;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.converters.SelectConverter;
import com.atlassian.jira.issue.customfields.converters.StringConverter;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.OptionSetManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.jql.context.MultiClauseDecoratorContextFactory;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The host's custom fields, screens and issue pages: registers the custom field manager (which
 * reads the plugin's customfield-type modules and builds each type on first use), options, stored
 * values, configuration schemes, screens, the issue type scheme and the search plumbing the
 * plugin's searchers are given; adds /browse/*, /secure/CreateIssue.jspa,
 * /secure/EditIssue.jspa and the issue search page /secure/IssueNavigator.jspa.
 */
public final class FieldHost {
	private static IssuePages pages;

	private FieldHost() {
	}

	public static void register(Store store, ClassLoader loader, PluginDescriptor plugin) throws Exception {
		FieldValues values = new FieldValues();
		FieldOptions options = new FieldOptions();
		CustomFields customFields = new CustomFields(plugin, loader, options, values);
		Screens screens = new Screens();
		Components.register(CustomFields.class, customFields);
		Components.register(CustomFieldManager.class, customFields);
		Components.register(FieldConfigSchemeManager.class, customFields);
		Components.register(OptionsManager.class, options);
		Components.register(CustomFieldValuePersister.class, values);
		Components.register(GenericConfigManager.class, values);
		Components.register(FieldScreenManager.class, screens);
		Components.register(IssueTypeSchemeManager.class, screens);
		Components.register(OptionSetManager.class, screens);
		Components.register(JiraContextTreeManager.class, new JiraContextTreeManager());
		Components.register(FeatureManager.class, new FeatureManager());
		ApplicationProperties properties = Components.get(ApplicationProperties.class);
		Components.register(JiraBaseUrls.class, new JiraBaseUrls(properties == null ? null : properties.getString(APKeys.JIRA_BASEURL)));
		Components.register(StringConverter.class, new StringConverter());
		Components.register(SelectConverter.class, new SelectConverter(options));
		Components.register(CustomFieldInputHelper.class, new CustomFieldInputHelper());
		Components.register(FieldVisibilityManager.class, new FieldVisibilityManager());
		Components.register(JqlOperandResolver.class, new JqlOperandResolver());
		Components.register(QueryContextConverter.class, new QueryContextConverter());
		Components.register(MultiClauseDecoratorContextFactory.Factory.class, new MultiClauseDecoratorContextFactory.Factory());
		pages = new IssuePages(customFields, screens, options, store);
		IssuePages.ISSUE_PANELS.clear();
		IssuePages.PROJECT_PAGES.clear();
	}

	public static void addPages(ServletContextHandler context) {
		context.addServlet(new ServletHolder("browse", pages.browse()), "/browse/*");
		context.addServlet(new ServletHolder("create-issue", pages.create()), "/secure/CreateIssue.jspa");
		context.addServlet(new ServletHolder("edit-issue", pages.edit()), "/secure/EditIssue.jspa");
		context.addServlet(new ServletHolder("issue-search", new SearchPage()), SearchPage.PATH);
	}

	/**
	 * Adds a section to the issue page, below the fields (for the issue tab panels). Sections are
	 * dropped when a host starts (register), so add them from addPages or later.
	 */
	public static void addIssuePanel(IssuePages.IssuePanel panel) {
		IssuePages.ISSUE_PANELS.add(panel);
	}

	/**
	 * Adds a page for /browse/PKEY (for the project tab panels); the plain project page is the last
	 * resort. Like the sections of the issue page, add it from addPages or later.
	 */
	public static void addProjectPage(IssuePages.ProjectPage page) {
		IssuePages.PROJECT_PAGES.add(page);
	}
}
