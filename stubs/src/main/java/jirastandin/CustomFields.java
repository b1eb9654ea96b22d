/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.w3c.dom.Element;

/**
 * The custom fields with their configuration schemes, and the plugin's customfield-type and
 * customfield-searcher modules. A field type is built on first use, by constructor injection, once
 * per module; so SynapseUtil's instanceof checks find the plugin's own classes. Field ids are
 * customfield_10000 up.
 */
public class CustomFields implements CustomFieldManager, FieldConfigSchemeManager {
	private final PluginDescriptor plugin;
	private final ClassLoader loader;
	private final FieldOptions options;
	private final FieldValues values;
	private final Map<String, PluginDescriptor.Module> typeModules = new LinkedHashMap<String, PluginDescriptor.Module>();
	private final Map<String, PluginDescriptor.Module> searcherModules = new LinkedHashMap<String, PluginDescriptor.Module>();
	private final Map<String, CustomFieldType> types = new LinkedHashMap<String, CustomFieldType>();
	private final List<StandInCustomField> fields = new ArrayList<StandInCustomField>();
	private final AtomicLong fieldIds = new AtomicLong(10000);
	private final AtomicLong configIds = new AtomicLong(10000);
	private final AtomicLong schemeIds = new AtomicLong(10000);

	public CustomFields(PluginDescriptor plugin, ClassLoader loader, FieldOptions options, FieldValues values) {
		this.plugin = plugin;
		this.loader = loader;
		this.options = options;
		this.values = values;
		for (PluginDescriptor.Module module : plugin.modules("customfield-type")) {
			typeModules.put(plugin.key + ":" + module.key, module);
		}
		for (PluginDescriptor.Module module : plugin.modules("customfield-searcher")) {
			searcherModules.put(plugin.key + ":" + module.key, module);
		}
	}

	public synchronized CustomFieldType getCustomFieldType(String key) {
		CustomFieldType type = types.get(key);
		if (type == null) {
			PluginDescriptor.Module module = typeModules.get(key);
			if (module == null) {
				return null;
			}
			try {
				type = (CustomFieldType) build(loader.loadClass(module.className));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no class " + module.className + " for the field type " + key, e);
			}
			types.put(key, type);
		}
		return type;
	}

	public synchronized List<CustomFieldType> getCustomFieldTypes() {
		List<CustomFieldType> all = new ArrayList<CustomFieldType>();
		for (String key : typeModules.keySet()) {
			all.add(getCustomFieldType(key));
		}
		return all;
	}

	/** The module key ("pluginKey:moduleKey") of the type, or null when no module built it. */
	public synchronized String getKey(CustomFieldType type) {
		for (Map.Entry<String, CustomFieldType> entry : types.entrySet()) {
			if (entry.getValue() == type) {
				return entry.getKey();
			}
		}
		return null;
	}

	/** The location of the type's velocity resource of this name ("view", "edit"), or null. */
	public synchronized String getTemplate(CustomFieldType type, String name) {
		String key = getKey(type);
		if (key == null) {
			return null;
		}
		for (Element resource : PluginDescriptor.elements(typeModules.get(key).element)) {
			if (resource.getTagName().equals("resource") && "velocity".equals(resource.getAttribute("type"))
					&& name.equals(resource.getAttribute("name"))) {
				return resource.getAttribute("location");
			}
		}
		return null;
	}

	public CustomFieldSearcher getCustomFieldSearcher(String key) {
		PluginDescriptor.Module module = searcherModules.get(key);
		if (module == null) {
			return null;
		}
		CustomFieldSearcher searcher;
		try {
			searcher = (CustomFieldSearcher) build(loader.loadClass(module.className));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no class " + module.className + " for the searcher " + key, e);
		}
		Map<String, String> templates = new LinkedHashMap<String, String>();
		for (Element resource : PluginDescriptor.elements(module.element)) {
			if (resource.getTagName().equals("resource") && "velocity".equals(resource.getAttribute("type"))) {
				templates.put(resource.getAttribute("name"), resource.getAttribute("location"));
			}
		}
		searcher.init(new CustomFieldSearcherModuleDescriptor(key, templates));
		return searcher;
	}

	/**
	 * Builds the class by constructor injection. A parameter of a concrete class that the registry
	 * does not hold yet (such as one of the plugin's services) is built the same way and registered.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object build(Class<?> type) {
		Constructor<?> widest = null;
		for (Constructor<?> c : type.getConstructors()) {
			if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
				widest = c;
			}
		}
		if (widest != null) {
			for (Class<?> parameter : widest.getParameterTypes()) {
				if (Components.get(parameter) == null && !parameter.isInterface() && !parameter.isPrimitive()
						&& !Modifier.isAbstract(parameter.getModifiers()) && parameter.getConstructors().length > 0) {
					Components.register((Class) parameter, build(parameter));
				}
			}
		}
		return Components.create(type);
	}

	/**
	 * Jira stores a new custom field and its configuration scheme in its database; this stub keeps
	 * them only in this object's fields list, so they last only as long as the object does.
	 */
	public synchronized CustomField createCustomField(String name, String description, CustomFieldType type,
			CustomFieldSearcher searcher, List<JiraContextNode> contexts, List<GenericValue> issueTypes) throws GenericEntityException {
		if (type == null) {
			throw new IllegalArgumentException("the custom field " + name + " needs a type");
		}
		StandInCustomField field = new StandInCustomField(fieldIds.getAndIncrement(), name, description, type, searcher);
		fields.add(field);
		String schemeName = "Default Configuration Scheme for " + name;
		createFieldConfigScheme(new FieldConfigScheme.Builder().setName(schemeName).setDescription(schemeName).toFieldConfigScheme(),
				contexts, issueTypes, field);
		if (searcher != null) {
			searcher.init(field);
		}
		return field;
	}

	public synchronized void removeCustomField(CustomField field) {
		StandInCustomField stored = find(field.getId());
		if (stored == null) {
			return;
		}
		fields.remove(stored);
		for (FieldConfigScheme scheme : stored.schemes) {
			for (FieldConfig config : scheme.getConfigs().values()) {
				options.removeOptions(config);
			}
		}
		values.removeAllValues(stored.getId());
	}

	public synchronized List<CustomField> getCustomFieldObjects() {
		return new ArrayList<CustomField>(fields);
	}

	public synchronized List<CustomField> getCustomFieldObjects(Long projectId, String issueTypeId) {
		List<CustomField> found = new ArrayList<CustomField>();
		for (StandInCustomField field : fields) {
			if (field.getRelevantConfig(projectId, issueTypeId) != null) {
				found.add(field);
			}
		}
		return found;
	}

	public CustomField getCustomFieldObject(String id) {
		return find(id);
	}

	public CustomField getCustomFieldObject(Long id) {
		return id == null ? null : find("customfield_" + id);
	}

	public synchronized CustomField getCustomFieldObjectByName(String name) {
		for (StandInCustomField field : fields) {
			if (field.getName() != null && field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	private synchronized StandInCustomField find(String id) {
		for (StandInCustomField field : fields) {
			if (field.getId().equals(id)) {
				return field;
			}
		}
		return null;
	}

	/** The fields are the stored ones, so there is nothing to reload. */
	public void refresh() {
	}

	public synchronized FieldConfigScheme createFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts,
			List<GenericValue> issueTypes, CustomField field) {
		StandInCustomField stored = find(field.getId());
		if (stored == null) {
			throw new IllegalArgumentException("no custom field " + field.getId());
		}
		FieldConfig config = new FieldConfig(configIds.getAndIncrement(), "Default Configuration for " + field.getName(), stored);
		Map<String, FieldConfig> configs = new LinkedHashMap<String, FieldConfig>();
		if (issueTypes == null || issueTypes.isEmpty()) {
			configs.put(null, config);
		} else {
			for (GenericValue issueType : issueTypes) {
				configs.put(issueType == null ? null : issueType.getString("id"), config);
			}
		}
		FieldConfigScheme created = new FieldConfigScheme(schemeIds.getAndIncrement(), scheme.getName(), scheme.getDescription(),
				configs, contexts == null ? Collections.<JiraContextNode>emptyList() : contexts);
		stored.schemes.add(created);
		return created;
	}

	public synchronized FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts, CustomField field) {
		StandInCustomField stored = find(field.getId());
		if (stored == null) {
			throw new IllegalArgumentException("no custom field " + field.getId());
		}
		FieldConfigScheme updated = new FieldConfigScheme(scheme.getId(), scheme.getName(), scheme.getDescription(), scheme.getConfigs(),
				contexts == null ? scheme.getContexts() : contexts);
		for (int i = 0; i < stored.schemes.size(); i++) {
			if (stored.schemes.get(i).getId().equals(scheme.getId())) {
				stored.schemes.set(i, updated);
				return updated;
			}
		}
		throw new IllegalArgumentException("the custom field " + field.getId() + " has no scheme " + scheme.getId());
	}

	public synchronized void removeFieldConfigScheme(Long schemeId) {
		for (StandInCustomField field : fields) {
			for (FieldConfigScheme scheme : new ArrayList<FieldConfigScheme>(field.schemes)) {
				if (scheme.getId().equals(schemeId)) {
					field.schemes.remove(scheme);
				}
			}
		}
	}

	/** A custom field whose values go through its type. */
	static class StandInCustomField implements CustomField {
		private final Long id;
		private final CustomFieldType type;
		private final CustomFieldSearcher searcher;
		final List<FieldConfigScheme> schemes = new java.util.concurrent.CopyOnWriteArrayList<FieldConfigScheme>();
		private volatile String name;
		private volatile String description;

		StandInCustomField(Long id, String name, String description, CustomFieldType type, CustomFieldSearcher searcher) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.type = type;
			this.searcher = searcher;
		}

		public String getId() {
			return "customfield_" + id;
		}

		public Long getIdAsLong() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public String getNameKey() {
			return name;
		}

		/** The field is the stored one, so its changes are already kept. */
		public void store() {
		}

		public CustomFieldType getCustomFieldType() {
			return type;
		}

		public CustomFieldSearcher getCustomFieldSearcher() {
			return searcher;
		}

		public ClauseNames getClauseNames() {
			return new ClauseNames(JqlCustomFieldId.toString(id), name);
		}

		public CustomFieldParams getCustomFieldValues(FieldValuesHolder fieldValuesHolder) {
			Object params = fieldValuesHolder == null ? null : fieldValuesHolder.get(getId());
			return params instanceof CustomFieldParams ? (CustomFieldParams) params : new CustomFieldParams(this);
		}

		public Object getValue(Issue issue) {
			return type.getValueFromIssue(this, issue);
		}

		@SuppressWarnings("unchecked")
		public void createValue(Issue issue, Object value) {
			type.createValue(this, issue, value);
		}

		@SuppressWarnings("unchecked")
		public void updateValue(Issue issue, ModifiedValue value) {
			if (value.getOldValue() != null || value.getNewValue() != null) {
				type.updateValue(this, issue, value.getNewValue());
			}
		}

		public Object getValueFromStrings(Issue issue, String... strings) {
			CustomFieldParams params = new CustomFieldParams(this);
			params.put(null, strings == null ? Collections.<String>emptyList() : Arrays.asList(strings));
			ErrorCollection errors = new SimpleErrorCollection();
			type.validateFromParams(params, errors, issue == null ? null : getRelevantConfig(issue));
			if (errors.hasAnyErrors()) {
				List<String> messages = new ArrayList<String>(errors.getErrorMessages());
				messages.addAll(errors.getErrors().values());
				throw new IllegalArgumentException(String.join(" ", messages));
			}
			return type.getValueFromCustomFieldParams(params);
		}

		public List<FieldConfigScheme> getConfigurationSchemes() {
			return new ArrayList<FieldConfigScheme>(schemes);
		}

		public FieldConfig getRelevantConfig(Issue issue) {
			Project project = issue.getProjectObject();
			IssueType issueType = issue.getIssueTypeObject();
			return getRelevantConfig(project == null ? null : project.getId(), issueType == null ? null : issueType.getId());
		}

		/**
		 * The configuration for the issue type in a scheme whose contexts take the project: a
		 * project's own scheme before an all-projects one, and a configuration for the issue type
		 * before the one for all issue types.
		 */
		FieldConfig getRelevantConfig(Long projectId, String issueTypeId) {
			FieldConfig forThisType = null;
			FieldConfig forAllTypes = null;
			for (FieldConfigScheme scheme : schemes) {
				for (JiraContextNode context : scheme.getContexts()) {
					Project project = context.getProjectObject();
					if (project != null && !project.getId().equals(projectId)) {
						continue;
					}
					FieldConfig specific = issueTypeId == null ? null : scheme.getConfigs().get(issueTypeId);
					FieldConfig general = scheme.getConfigs().get(null);
					if (project != null && (specific != null || general != null)) {
						return specific != null ? specific : general;
					}
					if (forThisType == null) {
						forThisType = specific;
					}
					if (forAllTypes == null) {
						forAllTypes = general;
					}
				}
			}
			return forThisType != null ? forThisType : forAllTypes;
		}

		public List<GenericValue> getAssociatedProjects() {
			List<GenericValue> projects = new ArrayList<GenericValue>();
			for (FieldConfigScheme scheme : schemes) {
				for (JiraContextNode context : scheme.getContexts()) {
					if (context.getProjectObject() != null && !projects.contains(context.getProjectObject().getGenericValue())) {
						projects.add(context.getProjectObject().getGenericValue());
					}
				}
			}
			return projects;
		}

		public List<GenericValue> getAssociatedIssueTypes() {
			ConstantsManager constants = Components.get(ConstantsManager.class);
			List<GenericValue> issueTypes = new ArrayList<GenericValue>();
			for (FieldConfigScheme scheme : schemes) {
				for (String issueTypeId : scheme.getConfigs().keySet()) {
					IssueType issueType = issueTypeId == null ? null : constants.getIssueTypeObject(issueTypeId);
					GenericValue value = issueType == null ? null : issueType.getGenericValue();
					if ((issueTypeId == null || value != null) && !issueTypes.contains(value)) {
						issueTypes.add(value);
					}
				}
			}
			return issueTypes;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
