/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ComponentFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.jira.workflow.WorkflowDescriptorStore;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.ao.RawEntity;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.w3c.dom.Element;

/**
 * The host's platform: ActiveObjects on H2 with the plugin's ao entities, the plugin's component
 * modules, property sets and the application properties on them, user preferences, workflows and
 * workflow schemes, the plugin accessor, the host licence, Jira services, and the small factories.
 * Its pages (PlatformPages): workflows and their post-functions with the workflow-function
 * modules' screens, workflow schemes, Jira services, and the transition of an issue.
 */
public final class PlatformHost {
	private static final Logger LOG = Logger.getLogger(PlatformHost.class.getName());

	private static Services services;
	private static final List<PluginDescriptor.Module> PENDING = new ArrayList<PluginDescriptor.Module>();
	private static ClassLoader pluginLoader;
	private static PluginDescriptor pluginDescriptor;

	private PlatformHost() {
	}

	public static void register(Store store, ClassLoader loader, PluginDescriptor plugin) throws Exception {
		pluginLoader = loader;
		pluginDescriptor = plugin;
		OfbizPropertySet.clearAll();
		if (services != null) {
			services.shutdown();
		}

		ApplicationProperties given = Components.get(ApplicationProperties.class);
		PropertySets properties = new PropertySets();
		JiraProperties applicationProperties = new JiraProperties(given == null ? null : given.getString(APKeys.JIRA_BASEURL), properties);
		Components.register(PropertiesManager.class, properties);
		Components.register(ApplicationProperties.class, applicationProperties);
		Components.register(com.atlassian.sal.api.ApplicationProperties.class, applicationProperties);
		Components.register(UserPreferencesManager.class, new UserPreferences());

		WorkflowSchemes schemes = new WorkflowSchemes(store);
		Workflows workflows = new Workflows(schemes);
		Components.register(WorkflowSchemeManager.class, schemes);
		Components.register(WorkflowManager.class, workflows);
		Components.register(WorkflowDescriptorStore.class, workflows);

		Components.register(PluginAccessor.class, new Plugins(plugin));
		Components.register(WebResourceManager.class, new WebResources());
		Components.register(JiraLicenseManager.class, new HostLicense());
		services = new Services(store);
		Components.register(ServiceManager.class, services);
		Components.register(BuildUtilsInfo.class, new BuildUtilsInfo() {
		});
		Components.register(ComponentFactory.class, new Factory());
		Components.register(JiraDurationUtils.class, new JiraDurationUtils());
		Components.register(TranslationManager.class, new TranslationManager() {
		});

		AoDatabase ao = new AoDatabase();
		Components.register(ActiveObjects.class, ao);
		Components.register(AoDatabase.class, ao);
		for (PluginDescriptor.Module module : plugin.modules("ao")) {
			for (String entity : module.children("entity")) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends RawEntity<?>> type = (Class<? extends RawEntity<?>>) loader.loadClass(entity);
					ao.migrate(type);
				} catch (Throwable t) {
					LOG.log(Level.WARNING, "ao entity " + entity + " skipped: " + t);
				}
			}
		}

		synchronized (PENDING) {
			PENDING.clear();
			PENDING.addAll(plugin.modules("component"));
		}
		buildComponents(false);
	}

	public static void addPages(ServletContextHandler context) {
		buildComponents(true);
		PlatformPages.add(context, pluginLoader, pluginDescriptor);
	}

	/**
	 * Builds the plugin's component modules and registers each under its class and its interfaces.
	 * A class that does not load is logged and skipped; one whose constructor needs a component that
	 * is not registered yet waits for the next call (the last call logs it).
	 */
	private static void buildComponents(boolean last) {
		synchronized (PENDING) {
			for (java.util.Iterator<PluginDescriptor.Module> i = PENDING.iterator(); i.hasNext();) {
				PluginDescriptor.Module module = i.next();
				Class<?> type;
				List<Class<?>> interfaces = new ArrayList<Class<?>>();
				try {
					type = pluginLoader.loadClass(module.className);
					for (String name : module.children("interface")) {
						interfaces.add(pluginLoader.loadClass(name));
					}
					if (!module.element.getAttribute("interface").isEmpty()) {
						interfaces.add(pluginLoader.loadClass(module.element.getAttribute("interface")));
					}
				} catch (Throwable t) {
					LOG.log(Level.WARNING, "component " + module.key + " (" + module.className + ") skipped: " + t);
					i.remove();
					continue;
				}
				Object instance;
				try {
					instance = Components.create(type);
				} catch (IllegalStateException e) {
					if (!last && e.getMessage() != null && e.getMessage().startsWith("no component")) {
						continue;
					}
					LOG.log(Level.WARNING, "component " + module.key + " (" + module.className + ") skipped", e);
					i.remove();
					continue;
				} catch (Throwable t) {
					LOG.log(Level.WARNING, "component " + module.key + " (" + module.className + ") skipped", t);
					i.remove();
					continue;
				}
				registerAs(type, instance);
				for (Class<?> face : interfaces) {
					registerAs(face, instance);
				}
				i.remove();
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void registerAs(Class type, Object instance) {
		if (!type.isInstance(instance)) {
			LOG.warning(instance.getClass().getName() + " is not a " + type.getName());
			return;
		}
		Components.register(type, instance);
	}

	/** The issue-tabpanel module as a descriptor that renders the module's Velocity resources. */
	public static IssueTabPanelModuleDescriptor issueTabPanelDescriptor(PluginDescriptor plugin, PluginDescriptor.Module module) {
		return new TabPanelDescriptor(plugin.key, module);
	}

	/** The location of a module's resource of this name (e.g. "view"), or null. */
	static String resourceLocation(PluginDescriptor.Module module, String name) {
		for (Element e : PluginDescriptor.elements(module.element)) {
			if (e.getTagName().equals("resource") && name.equals(e.getAttribute("name"))) {
				return e.getAttribute("location");
			}
		}
		return null;
	}

	/** Renders a module's Velocity resource with these params ("" when the module has no such resource). */
	static String render(PluginDescriptor.Module module, String resourceName, Map<String, ?> params) {
		String location = resourceLocation(module, resourceName);
		if (location == null) {
			return "";
		}
		StringWriter out = new StringWriter();
		try {
			Components.get(TemplateRenderer.class).render(location, new HashMap<String, Object>(params), out);
		} catch (IOException e) {
			throw new IllegalStateException("cannot render " + location, e);
		}
		return out.toString();
	}

	/** The tab panel module's key, label and Velocity resources. */
	static final class TabPanelDescriptor implements IssueTabPanelModuleDescriptor {
		private final String pluginKey;
		private final PluginDescriptor.Module module;

		TabPanelDescriptor(String pluginKey, PluginDescriptor.Module module) {
			this.pluginKey = pluginKey;
			this.module = module;
		}

		public String getCompleteKey() {
			return pluginKey + ":" + module.key;
		}

		public String getLabel() {
			for (Element e : PluginDescriptor.elements(module.element)) {
				if (e.getTagName().equals("label")) {
					String key = e.getAttribute("key");
					I18nHelper i18n = Components.get(I18nHelper.class);
					return !key.isEmpty() && i18n != null ? i18n.getText(key) : e.getTextContent().trim();
				}
			}
			return module.element.getAttribute("name");
		}

		public String getHtml(String resourceName, Map<String, ?> params) {
			return render(module, resourceName, params);
		}
	}

	/** The property sets of the application properties: ("jira.properties", 1). */
	static final class PropertySets implements PropertiesManager {
		public PropertySet getPropertySet() {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("entityName", "jira.properties");
			args.put("entityId", Long.valueOf(1));
			return PropertySetManager.getInstance("ofbiz", args);
		}
	}

	/**
	 * The application properties (Jira's and SAL's) on the PropertiesManager's property set:
	 * setString keeps a STRING, setText a TEXT, both read either way; a null value removes the key.
	 */
	public static final class JiraProperties extends HostServices.AppProperties {
		private final PropertiesManager properties;

		JiraProperties(String baseUrl, PropertiesManager properties) {
			super(baseUrl);
			this.properties = properties;
			if (baseUrl != null) {
				setString(APKeys.JIRA_BASEURL, baseUrl);
			}
		}

		@Override
		public String getBaseUrl() {
			return getString(APKeys.JIRA_BASEURL);
		}

		@Override
		public String getString(String key) {
			PropertySet set = properties.getPropertySet();
			return set.exists(key) ? set.getString(key) : null;
		}

		@Override
		public void setString(String key, String value) {
			PropertySet set = properties.getPropertySet();
			if (value == null) {
				set.remove(key);
			} else {
				set.setString(key, value);
			}
		}

		@Override
		public String getText(String key) {
			PropertySet set = properties.getPropertySet();
			return set.exists(key) ? set.getText(key) : null;
		}

		@Override
		public void setText(String key, String value) {
			PropertySet set = properties.getPropertySet();
			if (value == null) {
				set.remove(key);
			} else {
				set.setText(key, value);
			}
		}

		@Override
		public String getDefaultBackedString(String key) {
			return getString(key);
		}
	}

	/** Each user's preferences in memory; the anonymous user's are not kept. */
	static final class UserPreferences implements UserPreferencesManager {
		private final Map<String, MemoryPreferences> preferences = new ConcurrentHashMap<String, MemoryPreferences>();

		public Preferences getPreferences(User user) {
			if (user == null) {
				return new MemoryPreferences();
			}
			return preferences.computeIfAbsent(user.getName(), name -> new MemoryPreferences());
		}
	}

	static final class MemoryPreferences implements Preferences {
		private final Map<String, String> values = new ConcurrentHashMap<String, String>();

		public String getString(String key) {
			return values.get(key);
		}

		public void setString(String key, String value) throws AtlassianCoreException {
			if (key == null) {
				throw new AtlassianCoreException("a preference needs a key");
			}
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}

		public void remove(String key) throws AtlassianCoreException {
			if (key == null) {
				throw new AtlassianCoreException("a preference needs a key");
			}
			values.remove(key);
		}
	}

	/** The installed plugins: the one atlassian-plugin.xml describes (key, name, plugin-info), and the replacements of outside plugins. */
	static final class Plugins implements PluginAccessor {
		private final Plugin plugin;

		Plugins(PluginDescriptor descriptor) {
			String name = descriptor.key;
			String version = null;
			String vendorName = null;
			String vendorUrl = null;
			for (PluginDescriptor.Module info : descriptor.modules("plugin-info")) {
				String rootName = info.element.getOwnerDocument().getDocumentElement().getAttribute("name");
				name = rootName.isEmpty() ? name : rootName;
				for (Element e : PluginDescriptor.elements(info.element)) {
					if (e.getTagName().equals("version")) {
						version = e.getTextContent().trim();
					} else if (e.getTagName().equals("vendor")) {
						vendorName = e.getAttribute("name");
						vendorUrl = e.getAttribute("url");
					}
				}
			}
			final String key = descriptor.key;
			final String pluginName = name;
			final PluginInformation information = new PluginInformation(version, vendorName, vendorUrl);
			this.plugin = new Plugin() {
				public String getKey() {
					return key;
				}

				public String getName() {
					return pluginName;
				}

				public PluginInformation getPluginInformation() {
					return information;
				}

				@Override
				public String toString() {
					return key;
				}
			};
		}

		/** Other installed plugins (the replacements of outside plugins) by key, enabled or not. */
		private final Map<Plugin, Boolean> others = new ConcurrentHashMap<Plugin, Boolean>();

		void install(Plugin other, boolean enabled) {
			others.put(other, Boolean.valueOf(enabled));
		}

		public Plugin getPlugin(String key) {
			if (plugin.getKey().equals(key)) {
				return plugin;
			}
			for (Plugin other : others.keySet()) {
				if (other.getKey().equals(key)) {
					return other;
				}
			}
			return null;
		}

		public boolean isPluginEnabled(String key) {
			Plugin found = getPlugin(key);
			return found != null && (found == plugin || others.get(found).booleanValue());
		}
	}

	/** Records the web resources asked for; the stand-in's pages are plain and load none. */
	static final class WebResources implements WebResourceManager {
		private final Set<String> required = java.util.Collections.synchronizedSet(new LinkedHashSet<String>());

		public void requireResource(String moduleCompleteKey) {
			required.add(moduleCompleteKey);
		}
	}

	/** The host's own licence: commercial, unlimited users (Jira's licence, not the plugin's). */
	static final class HostLicense implements JiraLicenseManager, LicenseDetails {
		public LicenseDetails getLicense() {
			return this;
		}

		public boolean isCommercial() {
			return true;
		}

		public boolean isCommunity() {
			return false;
		}

		public boolean isDemonstration() {
			return false;
		}

		public boolean isDeveloper() {
			return false;
		}

		public boolean isNonProfit() {
			return false;
		}

		public boolean isOpenSource() {
			return false;
		}

		public boolean isPersonalLicense() {
			return false;
		}

		public boolean isStarter() {
			return false;
		}

		public boolean isEvaluation() {
			return false;
		}

		public int getMaximumNumberOfUsers() {
			return -1;
		}
	}

	/** Constructor injection with given objects first, then the host's components. */
	static final class Factory implements ComponentFactory {
		public <T> T createObject(Class<T> type, Object... arguments) {
			return Components.create(type, arguments);
		}
	}
}
