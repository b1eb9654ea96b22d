/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.license.storage.lib.AtlassianMarketplaceUriFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.io.File;
import java.net.URI;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the stand-in Jira with the plugin loaded: Jetty on 127.0.0.1 (port 2990, or the system
 * property standin.port) with context /jira. The plugin's atlassian-plugin.xml is read from the
 * class path and every module is built with constructor injection and registered as Jira does.
 * Optional argument: a JSON data file (users, groups, projects with versions and components).
 */
public final class Start {
	private final Server server;
	private final String baseUrl;
	private final Store store;

	private Start(Server server, String baseUrl, Store store) {
		this.server = server;
		this.baseUrl = baseUrl;
		this.store = store;
	}

	public static void main(String[] args) throws Exception {
		String data = args.length > 0 && args[0] != null && !args[0].trim().isEmpty() ? args[0].trim() : null;
		Start host = start(Integer.getInteger("standin.port", 2990), data);
		System.out.println("Jira stand-in with the plugin: " + host.getBaseUrl() + "/  (log in with ?os_username=admin)");
		host.server.join();
	}

	/** Starts the host; port 0 takes a free port. */
	public static Start start(int port, String dataFile) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		connector.open();
		String baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/jira";

		ClassLoader loader = Start.class.getClassLoader();
		Components.clear();
		Store store = new Store();
		PluginDescriptor plugin = PluginDescriptor.read(loader);
		HostServices.AppProperties properties = new HostServices.AppProperties(baseUrl);
		HostServices.I18n i18n = new HostServices.I18n();
		for (String location : plugin.i18nLocations) {
			i18n.load(loader, location);
		}
		HostServices.SalUsers salUsers = new HostServices.SalUsers(store, baseUrl);
		Components.register(Store.class, store);
		Components.register(PluginDescriptor.class, plugin);
		Components.register(ApplicationProperties.class, properties);
		Components.register(com.atlassian.sal.api.ApplicationProperties.class, properties);
		Components.register(I18nHelper.class, i18n);
		Components.register(I18nResolver.class, i18n);
		Components.register(JiraAuthenticationContext.class, new HostServices.AuthContext(i18n));
		Components.register(XsrfTokenGenerator.class, new HostServices.XsrfTokens());
		Components.register(TemplateRenderer.class, new HostServices.Templates(loader, i18n, baseUrl));
		Components.register(UserManager.class, salUsers);
		Components.register(LoginUriProvider.class, salUsers);
		Components.register(ThirdPartyPluginLicenseStorageManager.class,
				new ThirdPartyPluginLicenseStorageManager(plugin.key, URI.create(baseUrl)));
		Components.register(AtlassianMarketplaceUriFactory.class, new AtlassianMarketplaceUriFactory());
		PlatformHost.register(store, loader, plugin);
		IssueHost.register(store, loader, plugin);
		FieldHost.register(store, loader, plugin);
		Fisheye.clear();
		if (dataFile != null) {
			DataFile.load(new File(dataFile), store);
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/jira");
		context.addFilter(new FilterHolder(new UserFilter(store)), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new LoginServlet(store)), "/login.jsp");
		context.addServlet(new ServletHolder(new ActionServlet(plugin)), "/secure/*");
		IssueHost.addPages(context);
		FieldHost.addPages(context);
		PlatformHost.addPages(context);
		Fisheye.addPages(context);
		TabPanels.add(loader, plugin);
		for (PluginDescriptor.Module servlet : plugin.modules("servlet")) {
			HttpServlet instance = (HttpServlet) Components.create(loader.loadClass(servlet.className));
			for (String pattern : servlet.children("url-pattern")) {
				context.addServlet(new ServletHolder(servlet.key, instance), "/plugins/servlet" + pattern);
			}
		}
		for (PluginDescriptor.Module filter : plugin.modules("servlet-filter")) {
			Filter instance = (Filter) Components.create(loader.loadClass(filter.className));
			for (String pattern : filter.children("url-pattern")) {
				context.addFilter(new FilterHolder(instance), pattern, EnumSet.of(DispatcherType.REQUEST));
			}
		}
		for (PluginDescriptor.Module rest : plugin.modules("rest")) {
			context.addServlet(new ServletHolder(rest.key, new RestServlet(loader, rest.children("package"))),
					"/rest" + rest.element.getAttribute("path") + "/" + rest.element.getAttribute("version") + "/*");
		}
		server.setHandler(context);
		server.start();
		return new Start(server, baseUrl, store);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public Store getStore() {
		return store;
	}

	public void stop() throws Exception {
		server.stop();
	}
}
