/*
 * Keeps one lazily fetched, class-wide reference to each Jira platform service and plugin helper
 * the plugin uses, behind static getters. Each getter checks its static field, runs its lookup
 * only while the field is null, stores the answer and returns it, so later calls skip the lookup.
 * The lookup source varies by member: typed accessors on the ComponentManager singleton, its
 * static lookup by type, ComponentAccessor, the plugin's ServiceFactory, or a plain constructor.
 * Private setters write the same fields directly, and loggers come from a registration map with a
 * fallback instead of the lazy pattern.
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.QueryContextConverter;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.IssueUtilsBean;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.converters.SelectConverter;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.OptionSetManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.jql.context.MultiClauseDecoratorContextFactory;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ComponentFactory;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.JiraUtils;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.jira.workflow.WorkflowDescriptorStore;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilImpl;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.jira.plugin.synapse.service.RequirementSearch;

import java.util.HashMap;
import java.util.Map;

/**
 * Every field and method here is static, so all callers in the classloader share one set of cached
 * references, and nothing needs an instance of this class.
 */
public final class JiraComponentCache {

	/**
	 * Each cached field starts null, meaning "not fetched yet"; its getter fills it on first use,
	 * and it keeps that value until a setter overwrites it.
	 */
	private static PluginAccessor pluginAccessor = null;
	private static IssueManager issueManager = null;
	private static BuildUtilsInfo buildUtilsInfo = null;
	private static JiraAuthenticationContext jiraAuthenticationContext = null;
	private static IssueFactory issueFactory = null;
	private static ConstantsManager constantsManager = null;
	private static IssueTypeManager issueTypeManager = null;
	private static VersionManager versionManager = null;	
	private static WorkflowManager workflowManager = null;
	private static UserPreferencesManager userPreferencesManager = null;
	private static ProjectManager projectManager = null;
	private static IssueUtilsBean issueUtilsBean = null;
	private static PermissionManager permissionManager = null;
	private static ApplicationProperties applicationProperties = null;
	private static JiraDurationUtils jiraDurationUtils = null;
	private static TemplateIssueFactory templateIssueFactory = null;
	private static SearchService searchService = null;
	private static IssueIndexManager issueIndexManager = null;
	private static SearchProvider searchProvider = null;
	private static SubTaskManager subTaskManager = null;
	private static WorkflowSchemeManager workflowSchemeManager = null;
	private static CustomFieldManager customFieldManager = null;
	private static ProjectService projectService = null;
	private static PermissionSchemeManager permissionSchemeManager = null;
	private static WorkflowDescriptorStore workflowDescriptorStore = null;
	private static IssueLinkManager issueLinkManager = null;
	private static IssueLinkTypeManager issueLinkTypeManager = null;
	private static SelectConverter selectConverter = null;
	private static FieldVisibilityManager fieldVisibilityManager = null;
	private static JqlOperandResolver jqlOperandResolver = null;
	private static QueryContextConverter queryContextConverter = null;
	private static CustomFieldInputHelper customFieldInputHelper = null;
	/**
	 * Holds the nested Factory type, not a MultiClauseDecoratorContextFactory itself, because that
	 * nested interface is the lookup key used by its getter.
	 */
	private static MultiClauseDecoratorContextFactory.Factory multiClauseDecoratorContextFactory = null;
	private static ComponentFactory componentFactory = null;
	private static FieldConfigSchemeManager fieldConfigSchemeManager = null;
	private static JiraContextTreeManager jiraContextTreeManager = null;
	private static FieldScreenManager fieldScreenManager = null;
	private static IssueTypeSchemeManager issueTypeSchemeManager = null;
	private static TranslationManager translationManager = null;
	private static OptionSetManager optionSetManager = null;
	private static WorklogManager worklogManager = null;
	private static ChangeHistoryManager changeHistoryManager = null;
	private static ProjectComponentManager projectComponentManager = null;
	private static StatusManager statusManager = null;
	private static IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor = null;
	private static ServiceManager serviceManager = null;
	private static OptionsManager optionsManager = null;
	private static UserUtil userUtil = null;
	private static PropertiesManager propertiesManager = null;
	/**
	 * Per-class loggers placed by registerLogger; getLogger reads this map first and only falls
	 * back to Logger.getInstance when the class has no entry.
	 */
	private static Map<Class,Log> loggers = (Map<Class, Log>) new HashMap<Class,Log>();
	/**
	 * Base URL text read once from application properties and then reused by getBaseUrl.
	 */
	private static String baseUrl = null;
	private static WorkflowTransitionUtil workflowTransitionUtil = null;
	private static TestSuiteService testSuiteService = null;
	private static RequirementSearch helperService = null;
	private static SynapseUtil synapseUtil = null;
	private static TestCaseSearcher dataService = null;
	private static WebResourceManager webResourceManager = null;
	private static CommentManager commentManager = null;
	private static UserManager userManager = null;
	private static IssueService issueService = null;
	private static TestCaseSnapshotService aoService = null;

	/**
	 * Writes the cached reference directly; passing null clears it, so the next getPluginAccessor2
	 * call fetches from ComponentManager again. The other private setters below behave the same
	 * way for their own fields.
	 */
	private static void setPluginAccessor(PluginAccessor pluginAccessor) {
		JiraComponentCache.pluginAccessor = pluginAccessor;
	}

	/**
	 * Returns the cached PluginAccessor, asking the ComponentManager singleton only on a call that
	 * finds the field null. If that lookup itself yields null, nothing is cached and the following
	 * call tries again.
	 */
	public static PluginAccessor getPluginAccessor2() {
		if (pluginAccessor == null) {
			pluginAccessor = ComponentManager.getInstance().getPluginAccessor();
		}
		return pluginAccessor;
	}

	/**
	 * Same body as setPluginAccessor: the argument replaces the cached accessor, and null forces a
	 * fresh lookup on the next getter call.
	 */
	private static void resetPluginAccessor(PluginAccessor pluginAccessor) {
		JiraComponentCache.pluginAccessor = pluginAccessor;
	}
	
	private static void setIssueManager(IssueManager issueManager) {
		JiraComponentCache.issueManager = issueManager;
	}
	
	/**
	 * The typed getIssueManager accessor on the ComponentManager singleton runs only until a
	 * non-null manager has been stored.
	 */
	public static IssueManager getIssueManager2() {
		if (issueManager == null) {
			issueManager = ComponentManager.getInstance().getIssueManager();
		}
		return issueManager;
	}
	
	private static void setBuildUtilsInfo(BuildUtilsInfo buildUtilsInfo) {
		JiraComponentCache.buildUtilsInfo = buildUtilsInfo;
	}

	/**
	 * Found by type through ComponentManager's static lookup instead of a typed instance accessor;
	 * the returned Object is cast to BuildUtilsInfo before being cached.
	 */
	private static BuildUtilsInfo getBuildUtilsInfo() {
		if (buildUtilsInfo == null) {
			buildUtilsInfo = (BuildUtilsInfo) ComponentManager.getComponentInstanceOfType(BuildUtilsInfo.class);
		}
		return buildUtilsInfo;
	}
	
	/**
	 * Only the context object is cached; nothing read from it is stored by this class, so each
	 * caller reads the current values from the returned context when it uses them.
	 */
	public static JiraAuthenticationContext getJiraAuthenticationContext2() {
		if(jiraAuthenticationContext == null){
			jiraAuthenticationContext = ComponentManager.getInstance().getJiraAuthenticationContext();
		}
		return jiraAuthenticationContext;
	}

	private static void setJiraAuthenticationContext(JiraAuthenticationContext jiraAuthenticationContext) {
		JiraComponentCache.jiraAuthenticationContext = jiraAuthenticationContext;
	}
	
	/**
	 * Caches the factory object, not any issue it builds; each issue the caller creates comes from
	 * the shared factory.
	 */
	public static IssueFactory getIssueFactory2() {
		if(issueFactory == null){
			issueFactory = ComponentManager.getInstance().getIssueFactory();
		}
		return issueFactory;
	}

	private static void setIssueFactory(IssueFactory issueFactory) {
		JiraComponentCache.issueFactory = issueFactory;
	}
	/**
	 * The ConstantsManager reference is fetched once per class lifetime unless setConstantsManager
	 * replaces or clears it.
	 */
	public static ConstantsManager getConstantsManager2() {
		if(constantsManager == null){
			constantsManager = ComponentManager.getInstance().getConstantsManager();
		}
		return constantsManager;
	}

	private static void setConstantsManager(ConstantsManager constantsManager) {
		JiraComponentCache.constantsManager = constantsManager;
	}
	/**
	 * Same lazy lookup pattern through ComponentManager's typed accessor, keyed on a null field
	 * rather than a separate flag.
	 */
	public static VersionManager getVersionManager2() {
		if(versionManager == null){
			versionManager = ComponentManager.getInstance().getVersionManager();
		}
		return versionManager;
	}

	private static void setVersionManager(VersionManager versionManager) {
		JiraComponentCache.versionManager = versionManager;
	}
	public static WorkflowManager getWorkflowManager2() {
		if(workflowManager == null){
			workflowManager = ComponentManager.getInstance().getWorkflowManager();
		}
		return workflowManager;
	}

	private static void setWorkflowManager(WorkflowManager workflowManager) {
		JiraComponentCache.workflowManager = workflowManager;
	}

	/**
	 * Returns the shared preferences manager; the stored reference is reused for every user, since
	 * only the manager is cached here.
	 */
	public static UserPreferencesManager getUserPreferencesManager2() {
		if(userPreferencesManager == null){
			userPreferencesManager = ComponentManager.getInstance().getUserPreferencesManager();
		}
		return userPreferencesManager;
	}

	private static void setUserPreferencesManager(UserPreferencesManager userPreferencesManager) {
		JiraComponentCache.userPreferencesManager = userPreferencesManager;
	}
	
	public static ProjectManager getProjectManager2() {
		if(projectManager == null){
			projectManager = ComponentManager.getInstance().getProjectManager();
		}
		return projectManager;
	}

	private static void setProjectManager(ProjectManager projectManager) {
		JiraComponentCache.projectManager = projectManager;
	}
	
	/**
	 * Unlike the neighbouring getters, this one uses the static lookup by type and a cast, because
	 * the IssueUtilsBean is fetched by its class rather than through a named accessor.
	 */
	public static IssueUtilsBean getIssueUtilsBean(){
		if(issueUtilsBean == null){
			issueUtilsBean = (IssueUtilsBean) ComponentManager.getComponentInstanceOfType(IssueUtilsBean.class);
		}
		return issueUtilsBean;
	}
	private static void setIssueUtilsBean(IssueUtilsBean issueUtilsBean){
		JiraComponentCache.issueUtilsBean = issueUtilsBean;
	}
	/**
	 * Cached PermissionManager; any permission result the caller computes with it is not stored
	 * here.
	 */
	public static PermissionManager getPermissionManager2() {
		if (permissionManager == null) {
			permissionManager = ComponentManager.getInstance().getPermissionManager();
		}
		return permissionManager;
	}
	
	private static void setPermissionManager(PermissionManager permissionManager) {
		JiraComponentCache.permissionManager = permissionManager;
	}
	/**
	 * Also backs getBaseUrl, which reads its property through this getter, so a cleared field here
	 * is refetched on that path too.
	 */
	public static ApplicationProperties getApplicationProperties2() {
		if (applicationProperties == null) {
			applicationProperties = ComponentManager.getInstance().getApplicationProperties();
		}
		return applicationProperties;
	}
	
	private static void setApplicationProperties(ApplicationProperties applicationProperties) {
		JiraComponentCache.applicationProperties = applicationProperties;
	}
	/**
	 * Private getter: other classes cannot reach this cached JiraDurationUtils through this class,
	 * only through its own lookup.
	 */
	private static JiraDurationUtils getJiraDurationUtils2() {
		if (jiraDurationUtils == null) {
			jiraDurationUtils = ComponentManager.getInstance().getJiraDurationUtils();
		}
		return jiraDurationUtils;
	}
	
	private static void setJiraDurationUtils(JiraDurationUtils jiraDurationUtils) {
		JiraComponentCache.jiraDurationUtils = jiraDurationUtils;
	}
	
	/**
	 * Looked up by type with the container's static lookup, then cast; a null result leaves the
	 * field null for the next attempt.
	 */
	private static TemplateIssueFactory getTemplateIssueFactory() {
		if (templateIssueFactory == null) {
			templateIssueFactory = (TemplateIssueFactory) ComponentManager.getComponentInstanceOfType(TemplateIssueFactory.class);
		}
		return templateIssueFactory;
	}
	
	private static void setTemplateIssueFactory(TemplateIssueFactory templateIssueFactory) {
		JiraComponentCache.templateIssueFactory = templateIssueFactory;
	}
	
	/**
	 * Kept separately from the SearchProvider below, so each of the two search components is
	 * fetched and cached on its own first use.
	 */
	public static SearchService getSearchService2() {
		if (searchService == null) {
			searchService = ComponentManager.getInstance().getSearchService();
		}
		return searchService;
	}
	
	private static void setSearchService(SearchService searchService) {
		JiraComponentCache.searchService = searchService;
	}

	/**
	 * The ComponentManager accessor used here is getIndexManager, whose result is stored in the
	 * issueIndexManager field.
	 */
	public static IssueIndexManager getIssueIndexManager() {
		if (issueIndexManager == null) {
			issueIndexManager = ComponentManager.getInstance().getIndexManager();
		}
		return issueIndexManager;
	}
	
	private static void setIssueIndexManager(IssueIndexManager issueIndexManager) {
		JiraComponentCache.issueIndexManager = issueIndexManager;
	}
	
	/**
	 * Cached SearchProvider from the ComponentManager singleton; a setter call with null makes the
	 * next read fetch again.
	 */
	public static SearchProvider getSearchProvider2() {
		if (searchProvider == null) {
			searchProvider = ComponentManager.getInstance().getSearchProvider();
		}
		return searchProvider;
	}
	
	private static void setSearchProvider(SearchProvider searchProvider) {
		JiraComponentCache.searchProvider = searchProvider;
	}
	
	/**
	 * Returns the sub-task manager, fetched through the typed accessor the first time the field is
	 * found null.
	 */
	public static SubTaskManager getSubTaskManager2() {
		if (subTaskManager == null) {
			subTaskManager = ComponentManager.getInstance().getSubTaskManager();
		}
		return subTaskManager;
	}
	
	private static void setSubTaskManager(SubTaskManager subTaskManager) {
		JiraComponentCache.subTaskManager = subTaskManager;
	}
	
	/**
	 * Same pattern for the workflow scheme manager; the workflow manager above is cached in a
	 * separate field.
	 */
	public static WorkflowSchemeManager getWorkflowSchemeManager2() {
		if (workflowSchemeManager == null) {
			workflowSchemeManager = ComponentManager.getInstance().getWorkflowSchemeManager();
		}
		return workflowSchemeManager;
	}
	
	private static void setWorkflowSchemeManager(WorkflowSchemeManager workflowSchemeManager) {
		JiraComponentCache.workflowSchemeManager = workflowSchemeManager;
	}
	
	/**
	 * Cached CustomFieldManager; custom field definitions are read through it by callers, not kept
	 * by this class.
	 */
	public static CustomFieldManager getCustomFieldManager2() {
		if (customFieldManager == null) {
			customFieldManager = ComponentManager.getInstance().getCustomFieldManager();
		}
		return customFieldManager;
	}
	
	private static void setCustomFieldManager(CustomFieldManager customFieldManager) {
		JiraComponentCache.customFieldManager = customFieldManager;
	}
	
	/**
	 * No typed accessor is called; the ProjectService is found by its interface type through
	 * ComponentManager's static lookup and cast.
	 */
	public static ProjectService getProjectService() {
		if (projectService == null) {
			projectService = (ProjectService) ComponentManager.getComponentInstanceOfType(ProjectService.class);
		}
		return projectService;
	}
	
	private static void setProjectService(ProjectService projectService) {
		JiraComponentCache.projectService = projectService;
	}
	
	/**
	 * Type-keyed lookup and cast, cached like the others; repeated calls return the same stored
	 * instance once it is non-null.
	 */
	public static PermissionSchemeManager getPermissionSchemeManager() {
		if (permissionSchemeManager == null) {
			permissionSchemeManager = (PermissionSchemeManager) ComponentManager.getComponentInstanceOfType(PermissionSchemeManager.class);
		}
		return permissionSchemeManager;
	}
	
	private static void setPermissionSchemeManager(PermissionSchemeManager permissionSchemeManager) {
		JiraComponentCache.permissionSchemeManager = permissionSchemeManager;
	}
	
	/**
	 * WorkflowDescriptorStore is fetched by type through the static lookup; a cast mismatch would
	 * surface on the first call that performs the lookup.
	 */
	public static WorkflowDescriptorStore getWorkflowDescriptorStore() {
		if (workflowDescriptorStore == null) {
			workflowDescriptorStore = (WorkflowDescriptorStore) ComponentManager.getComponentInstanceOfType(WorkflowDescriptorStore.class);
		}
		return workflowDescriptorStore;
	}
	
	private static void setWorkflowDescriptorStore(WorkflowDescriptorStore workflowDescriptorStore) {
		JiraComponentCache.workflowDescriptorStore = workflowDescriptorStore;
	}
	
	
	/**
	 * Typed accessor on the ComponentManager singleton; the link type manager below is looked up
	 * by type instead and cached separately.
	 */
	public static IssueLinkManager getIssueLinkManager2() {
		if (issueLinkManager == null) {
			issueLinkManager = ComponentManager.getInstance().getIssueLinkManager();
		}
		return issueLinkManager;
	}
	
	private static void setIssueLinkManager(IssueLinkManager issueLinkManager) {
		JiraComponentCache.issueLinkManager = issueLinkManager;
	}
	
	/**
	 * Looked up by its interface type and cast, then kept for later calls.
	 */
	public static IssueLinkTypeManager getIssueLinkTypeManager() {
		if (issueLinkTypeManager == null) {
			issueLinkTypeManager = (IssueLinkTypeManager) ComponentManager.getComponentInstanceOfType(IssueLinkTypeManager.class);
		}
		return issueLinkTypeManager;
	}
	
	private static void setIssueLinkTypeManager(IssueLinkTypeManager issueLinkTypeManager) {
		JiraComponentCache.issueLinkTypeManager = issueLinkTypeManager;
	}
	
	/**
	 * Converter for select values, found by type in the container and cached on the first non-null
	 * result.
	 */
	public static SelectConverter getSelectConverter() {
		if (selectConverter == null) {
			selectConverter = (SelectConverter) ComponentManager.getComponentInstanceOfType(SelectConverter.class);
		}
		return selectConverter;
	}
	
	private static void setSelectConverter(SelectConverter selectConverter) {
		JiraComponentCache.selectConverter = selectConverter;
	}
	
	/**
	 * Type-keyed lookup; the visibility manager is cached, but no visibility answer it gives is
	 * stored here.
	 */
	public static FieldVisibilityManager getFieldVisibilityManager() {
		if (fieldVisibilityManager == null) {
			fieldVisibilityManager = (FieldVisibilityManager) ComponentManager.getComponentInstanceOfType(FieldVisibilityManager.class);
		}
		return fieldVisibilityManager;
	}
	
	private static void setFieldVisibilityManager(FieldVisibilityManager fieldVisibilityManager) {
		JiraComponentCache.fieldVisibilityManager = fieldVisibilityManager;
	}
	
	/**
	 * Resolves JQL operands for callers; the resolver object is looked up by type once and reused.
	 */
	public static JqlOperandResolver getJqlOperandResolver() {
		if (jqlOperandResolver == null) {
			jqlOperandResolver = (JqlOperandResolver) ComponentManager.getComponentInstanceOfType(JqlOperandResolver.class);
		}
		return jqlOperandResolver;
	}
	
	private static void setJqlOperandResolver(JqlOperandResolver jqlOperandResolver) {
		JiraComponentCache.jqlOperandResolver = jqlOperandResolver;
	}
	
	/**
	 * Cached QueryContextConverter, found by type through ComponentManager's static lookup.
	 */
	public static QueryContextConverter getQueryContextConverter() {
		if (queryContextConverter == null) {
			queryContextConverter = (QueryContextConverter) ComponentManager.getComponentInstanceOfType(QueryContextConverter.class);
		}
		return queryContextConverter;
	}
	
	private static void setQueryContextConverter(QueryContextConverter queryContextConverter) {
		JiraComponentCache.queryContextConverter = queryContextConverter;
	}
	
	/**
	 * Same type-keyed lookup and cast as its neighbours, with the same retry when the container
	 * returns null.
	 */
	public static CustomFieldInputHelper getCustomFieldInputHelper() {
		if (customFieldInputHelper == null) {
			customFieldInputHelper = (CustomFieldInputHelper) ComponentManager.getComponentInstanceOfType(CustomFieldInputHelper.class);
		}
		return customFieldInputHelper;
	}
	
	private static void setCustomFieldInputHelper(CustomFieldInputHelper customFieldInputHelper) {
		JiraComponentCache.customFieldInputHelper = customFieldInputHelper;
	}
	
	/**
	 * The lookup key is the nested Factory interface, so what callers receive is a factory that
	 * builds decorator contexts, not a context itself.
	 */
	public static MultiClauseDecoratorContextFactory.Factory getMultiClauseDecoratorContextFactory() {
		if (multiClauseDecoratorContextFactory == null) {
			multiClauseDecoratorContextFactory = (MultiClauseDecoratorContextFactory.Factory) ComponentManager.getComponentInstanceOfType(MultiClauseDecoratorContextFactory.Factory.class);
		}
		return multiClauseDecoratorContextFactory;
	}
	
	private static void setMultiClauseDecoratorContextFactory(MultiClauseDecoratorContextFactory.Factory multiClauseDecoratorContextFactory) {
		JiraComponentCache.multiClauseDecoratorContextFactory = multiClauseDecoratorContextFactory;
	}
	
	/**
	 * Caches the container's ComponentFactory, found by its type.
	 */
	public static ComponentFactory getComponentFactory() {
		if (componentFactory == null) {
			componentFactory = (ComponentFactory) ComponentManager.getComponentInstanceOfType(ComponentFactory.class);
		}
		return componentFactory;
	}
	
	private static void setComponentFactory(ComponentFactory componentFactory) {
		JiraComponentCache.componentFactory = componentFactory;
	}
	
	/**
	 * Field configuration scheme manager, fetched by type on first use and reused afterward.
	 */
	public static FieldConfigSchemeManager getFieldConfigSchemeManager() {
		if (fieldConfigSchemeManager == null) {
			fieldConfigSchemeManager = (FieldConfigSchemeManager) ComponentManager.getComponentInstanceOfType(FieldConfigSchemeManager.class);
		}
		return fieldConfigSchemeManager;
	}
	
	private static void setFieldConfigSchemeManager(FieldConfigSchemeManager fieldConfigSchemeManager) {
		JiraComponentCache.fieldConfigSchemeManager = fieldConfigSchemeManager;
	}
	
	/**
	 * Looked up by type and cast; the context tree manager is then shared by every caller of this
	 * class.
	 */
	public static JiraContextTreeManager getJiraContextTreeManager() {
		if (jiraContextTreeManager == null) {
			jiraContextTreeManager = (JiraContextTreeManager) ComponentManager.getComponentInstanceOfType(JiraContextTreeManager.class);
		}
		return jiraContextTreeManager;
	}
	
	private static void setJiraContextTreeManager(JiraContextTreeManager jiraContextTreeManager) {
		JiraComponentCache.jiraContextTreeManager = jiraContextTreeManager;
	}
	
	/**
	 * Typed accessor on the ComponentManager singleton, evaluated only while the cached field is
	 * null.
	 */
	public static FieldScreenManager getFieldScreenManager2() {
		if (fieldScreenManager == null) {
			fieldScreenManager = ComponentManager.getInstance().getFieldScreenManager();
		}
		return fieldScreenManager;
	}
	
	private static void setFieldScreenManager(FieldScreenManager fieldScreenManager) {
		JiraComponentCache.fieldScreenManager = fieldScreenManager;
	}
	
	/**
	 * Same lazy pattern for the issue type scheme manager; the IssueTypeManager further down comes
	 * from ComponentAccessor instead.
	 */
	public static IssueTypeSchemeManager getIssueTypeSchemeManager2() {
		if (issueTypeSchemeManager == null) {
			issueTypeSchemeManager = ComponentManager.getInstance().getIssueTypeSchemeManager();
		}
		return issueTypeSchemeManager;
	}
	
	private static void setIssueTypeSchemeManager(IssueTypeSchemeManager issueTypeSchemeManager) {
		JiraComponentCache.issueTypeSchemeManager = issueTypeSchemeManager;
	}
	/**
	 * Private getter for the cached TranslationManager, fetched through ComponentManager's typed
	 * accessor.
	 */
	private static TranslationManager getTranslationManager2() {
		if (translationManager == null) {
			translationManager = ComponentManager.getInstance().getTranslationManager();
		}
		return translationManager;
	}
	private static void setTranslationManager(TranslationManager translationManager) {
		JiraComponentCache.translationManager = translationManager;
	}
	/**
	 * Type-keyed lookup of the option set manager, kept after its first non-null result.
	 */
	public static OptionSetManager getOptionSetManager() {
		if (optionSetManager == null) {
			optionSetManager = (OptionSetManager) ComponentManager.getComponentInstanceOfType(OptionSetManager.class);
		}
		return optionSetManager;
	}
	private static void setOptionSetManager(OptionSetManager optionSetManager) {
		JiraComponentCache.optionSetManager = optionSetManager;
	}
	
	/**
	 * Cached WorklogManager; worklog data itself is read through it by callers.
	 */
	public static WorklogManager getWorklogManager2() {
		if (worklogManager == null) {
			worklogManager = ComponentManager.getInstance().getWorklogManager();
		}
		return worklogManager;
	}

	private static void setWorklogManager(WorklogManager worklogManager) {
		JiraComponentCache.worklogManager = worklogManager;
	}
	/**
	 * Change history manager from the ComponentManager singleton, fetched once and reused.
	 */
	public static ChangeHistoryManager getChangeHistoryManager2() {
		if (changeHistoryManager == null) {
			changeHistoryManager = ComponentManager.getInstance().getChangeHistoryManager();
		}
		return changeHistoryManager;
	}

	private static void setChangeHistoryManager(ChangeHistoryManager changeHistoryManager) {
		JiraComponentCache.changeHistoryManager = changeHistoryManager;
	}
	/**
	 * Private type-keyed lookup of a module descriptor, cached in the same way as the platform
	 * services.
	 */
	private static IssueTabPanelModuleDescriptor getIssueTabPanelModuleDescriptor() {
		if (issueTabPanelModuleDescriptor == null) {
			issueTabPanelModuleDescriptor = (IssueTabPanelModuleDescriptor) ComponentManager.getComponentInstanceOfType(IssueTabPanelModuleDescriptor.class);
		}
		return issueTabPanelModuleDescriptor;
	}

	private static void setIssueTabPanelModuleDescriptor(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor) {
		JiraComponentCache.issueTabPanelModuleDescriptor = issueTabPanelModuleDescriptor;
	}
	
	/**
	 * Service manager found by type through the static lookup and cast before caching.
	 */
	public static ServiceManager getServiceManager() {
		if (serviceManager == null) {
			serviceManager = (ServiceManager) ComponentManager.getComponentInstanceOfType(ServiceManager.class);
		}
		return serviceManager;
	}
	private static void setServiceManager(ServiceManager serviceManager) {
		JiraComponentCache.serviceManager = serviceManager;
	}
	
	
	/**
	 * Cached OptionsManager, looked up by type; callers read custom field options through the
	 * returned object.
	 */
	public static OptionsManager getOptionsManager() {
		if (optionsManager == null) {
			optionsManager = (OptionsManager) ComponentManager.getComponentInstanceOfType(OptionsManager.class);
		}
		return optionsManager;
	}

	private static void setOptionsManager(OptionsManager optionsManager) {
		JiraComponentCache.optionsManager = optionsManager;
	}
	
	/**
	 * Reads the JIRA_BASEURL property through the cached ApplicationProperties with
	 * getDefaultBackedString, which falls back to the default value when none is stored. After a
	 * non-null value is cached, later edits to that property are not seen here; a null read is
	 * retried on the next call.
	 */
	public static String getBaseUrl() {
	    if (baseUrl == null) {
	        baseUrl = getApplicationProperties2().getDefaultBackedString(APKeys.JIRA_BASEURL);
	    }
	    return baseUrl;
	}

	/**
	 * Replaces the cached URL; passing null makes the next getBaseUrl call read the application
	 * property again.
	 */
	private static void setBaseUrl(String baseUrl) {
	    JiraComponentCache.baseUrl = baseUrl;
	}
	
	 /**
	  * Cached UserUtil from the ComponentManager singleton's typed accessor, filled on the first
	  * call that finds the field null.
	  */
	 public static UserUtil getUserUtil2()
	    {
	        if (userUtil == null)
	        {
	            userUtil = ComponentManager.getInstance().getUserUtil();
	        }
	        return userUtil;
	    }

	    private static void setUserUtil(UserUtil userUtil)
	    {
	        JiraComponentCache.userUtil = userUtil;
	    }
	    
	    /**
	     * Uses ComponentManager.getComponent rather than getComponentInstanceOfType; the result is
	     * cast and cached the same way.
	     */
	    public static PropertiesManager getPropertiesManager() {
	    	if(propertiesManager == null){
	    	    propertiesManager = (PropertiesManager) ComponentManager.getComponent(PropertiesManager.class);
	    	}
	    	return propertiesManager;
	    }

		private static void setPropertiesManager(PropertiesManager propertiesManager) {
		JiraComponentCache.propertiesManager = propertiesManager;
	}
	public static ProjectComponentManager getProjectComponentManager2() {
		if (projectComponentManager == null) {
			projectComponentManager = ComponentManager.getInstance().getProjectComponentManager();
		}
		return projectComponentManager;
	}

	private static void setProjectComponentManager(ProjectComponentManager projectComponentManager) {
		JiraComponentCache.projectComponentManager = projectComponentManager;
	}
	/**
	 * HashMap.put replaces any logger already registered for the same class. A null logger is
	 * stored too, and getLogger then returns null for that class because it tests containsKey, not
	 * the value.
	 */
	private static void registerLogger(Class clazz, Log theLogger){
	    loggers.put(clazz, theLogger);
	}
	/**
	 * Matches the exact Class key, with no lookup by superclass. An unregistered class gets
	 * Logger.getInstance on every call, and that result is not added to the map, so the map holds
	 * only registered loggers.
	 */
	public static Log getLogger(Class forClass) {
	    if (loggers.containsKey(forClass)) {
	        return loggers.get(forClass);
	    } else {
	        return Logger.getInstance(forClass);
	    }
	}
	
	/**
	 * Built by loading the implementation class rather than by looking up a registered interface.
	 * A new instance is built for every call, because it holds per-transition state.
	 */
	public static WorkflowTransitionUtil getWorkflowTransitionUtil() {
		return JiraUtils.loadComponent(WorkflowTransitionUtilImpl.class);
	}

	private static void setWorkflowTransitionUtil(WorkflowTransitionUtil workflowTransitionUtil) {
		JiraComponentCache.workflowTransitionUtil = workflowTransitionUtil;
	}
	
	/**
	 * Comes from the plugin's own ServiceFactory singleton rather than the Jira container; the
	 * first non-null service returned is kept for later calls.
	 */
	public static TestSuiteService getTestSuiteService2() {
		if(testSuiteService == null) {
			testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
		}
		return testSuiteService;
	}

	private static void setTestSuiteService(TestSuiteService testSuiteService) {
		JiraComponentCache.testSuiteService = testSuiteService;
	}
	
	/**
	 * Built with new on first use; a constructor never yields null, so after that call every
	 * caller shares this one RequirementSearch unless the setter replaces it.
	 */
	private static RequirementSearch getHelperService() {
		if(helperService == null) {
			helperService = new RequirementSearch();
		}
		return helperService;
	}
	
	private static void setHelperService(RequirementSearch helperService) {
		JiraComponentCache.helperService = helperService;
	}
	
	/**
	 * Same construct-once pattern: a single SynapseUtil is created on the first call and returned
	 * from then on.
	 */
	private static SynapseUtil getSynapseUtil() {
		if(synapseUtil == null) {
			synapseUtil = new SynapseUtil();
		}
		return synapseUtil;
	}

	private static void setSynapseUtil(SynapseUtil synapseUtil) {
		JiraComponentCache.synapseUtil = synapseUtil;
	}
	
	
	/**
	 * Creates the shared TestCaseSearcher on first use with its no-argument constructor and hands
	 * the same object to later callers.
	 */
	private static TestCaseSearcher getDataService() {
		if(dataService == null) {
			dataService = new TestCaseSearcher();
		}
		return dataService;
	}
	
	private static void setDataService(TestCaseSearcher dataService) {
		JiraComponentCache.dataService = dataService;
	}
	
	/**
	 * Status manager found by type through ComponentManager's static lookup and cast before
	 * caching.
	 */
	public static StatusManager getStatusManager() {
		if (statusManager == null) {
			statusManager = (StatusManager) ComponentManager.getComponentInstanceOfType(StatusManager.class);
		}
		return statusManager;
	}
	private static void setStatusManager(StatusManager statusManager) {
		JiraComponentCache.statusManager = statusManager;
	}
	
	/**
	 * Cached CommentManager; comments read or added through it are not kept by this class.
	 */
	public static CommentManager getCommentManager2() {
		if (commentManager == null) {
			commentManager = ComponentManager.getInstance().getCommentManager();
		}
		return commentManager;
	}
	
	private static void setCommentManager(CommentManager commentManager) {
		JiraComponentCache.commentManager = commentManager;
	}
	
	/**
	 * Private getter for the WebResourceManager, fetched through the ComponentManager singleton on
	 * first use.
	 */
	private static WebResourceManager getWebResourceManager2() {
		if (webResourceManager == null) {
			webResourceManager = ComponentManager.getInstance().getWebResourceManager();
		}
		return webResourceManager;
	}

	private static void setWebResourceManager(WebResourceManager webResourceManager) {
		JiraComponentCache.webResourceManager = webResourceManager;
	}
	
	/**
	 * Fetched through ComponentAccessor's static accessor, not ComponentManager. No setter writes
	 * this field, so once a non-null manager is stored, it stays for the life of the class.
	 */
	public static UserManager getUserManager() {
		if (userManager == null) {
			userManager = ComponentAccessor.getUserManager();
		}
		return userManager;
	}
	
	/**
	 * Uses ComponentAccessor.getComponentOfType and a cast. Like userManager, this field has no
	 * setter, so only the first non-null lookup ever fills it.
	 */
	public static IssueTypeManager getIssueTypeManager() {
		if (issueTypeManager == null) {
			issueTypeManager = (IssueTypeManager) ComponentAccessor.getComponentOfType(IssueTypeManager.class);
		}
		return issueTypeManager;
	}
	
	/**
	 * Typed accessor on the ComponentManager singleton; this field also has no setter, so the
	 * stored IssueService is kept once it is non-null.
	 */
	public static IssueService getIssueService2() {
		if (issueService == null) {
			issueService = ComponentManager.getInstance().getIssueService();
		}
		return issueService;
	}
	
	/**
	 * Uses ComponentAccessor.getOSGiComponentInstanceOfType, which searches services published in
	 * the OSGi registry rather than Jira's core container, then casts and caches the result.
	 */
	private static TestCaseSnapshotService getAoService() {
		if (aoService == null) {
			aoService = (TestCaseSnapshotService)ComponentAccessor.getOSGiComponentInstanceOfType(TestCaseSnapshotService.class);
		}
		return aoService;
	}

	/**
	 * Replaces the cached snapshot service; null makes the next getAoService call query the OSGi
	 * registry again.
	 */
	private static void setAoService(TestCaseSnapshotService aoService) {
		JiraComponentCache.aoService = aoService;
	}
}
