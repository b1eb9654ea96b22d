/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The Jira services, kept in memory: each is built by constructor injection (its configuration
 * file, when it names one, must be on its class path), given its name and its own property set, and run by one scheduler thread every delay milliseconds (the first run
 * one delay after it was added). A failing run is logged and the service keeps its schedule.
 */
public class Services implements ServiceManager {
	private static final Logger LOG = Logger.getLogger(Services.class.getName());

	private final Store store;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "jira-services");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, JiraServiceContainer> services = new LinkedHashMap<String, JiraServiceContainer>();
	private final Map<String, ScheduledFuture<?>> schedules = new HashMap<String, ScheduledFuture<?>>();

	public Services(Store store) {
		this.store = store;
	}

	public synchronized JiraServiceContainer getServiceWithName(String name) {
		return services.get(name);
	}

	public synchronized JiraServiceContainer addService(String name, Class<?> serviceClass, long delay) {
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("a service needs a name");
		}
		if (services.containsKey(name)) {
			throw new IllegalArgumentException("a service named " + name + " exists");
		}
		if (serviceClass == null || !AbstractService.class.isAssignableFrom(serviceClass)) {
			throw new IllegalArgumentException(serviceClass + " is not a Jira service");
		}
		if (delay <= 0) {
			throw new IllegalArgumentException("the delay must be positive, not " + delay);
		}
		AbstractService service = (AbstractService) Components.create(serviceClass);
		checkConfiguration(service);
		service.setName(name);
		long id = store.nextId();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("entityName", "JiraServiceConfig");
		args.put("entityId", Long.valueOf(id));
		service.init(PropertySetManager.getInstance("ofbiz", args));
		JiraServiceContainer container = new JiraServiceContainer(id, name, service, delay);
		services.put(name, container);
		schedules.put(name, scheduler.scheduleWithFixedDelay(() -> run(container), delay, delay, TimeUnit.MILLISECONDS));
		LOG.info("service " + name + " (" + serviceClass.getName() + ") runs every " + delay + " ms");
		return container;
	}

	public synchronized Collection<JiraServiceContainer> getServices() {
		return new ArrayList<JiraServiceContainer>(services.values());
	}

	public synchronized void removeServiceByName(String name) {
		JiraServiceContainer container = services.remove(name);
		ScheduledFuture<?> schedule = schedules.remove(name);
		if (schedule != null) {
			schedule.cancel(false);
		}
		if (container != null) {
			container.getService().destroy();
		}
	}

	/** The service's configuration file (getObjectConfiguration) must be on its class path and be XML. */
	private static void checkConfiguration(AbstractService service) {
		ObjectConfiguration configuration = service.getObjectConfiguration();
		if (configuration == null || configuration.getXmlFile() == null) {
			return;
		}
		try (InputStream in = service.getClass().getClassLoader().getResourceAsStream(configuration.getXmlFile())) {
			if (in == null) {
				throw new IllegalArgumentException("the configuration file " + configuration.getXmlFile() + " of " + service.getClass().getName() + " is missing");
			}
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new IllegalArgumentException("the configuration file " + configuration.getXmlFile() + " cannot be read: " + e, e);
		}
	}

	/** Stops the scheduler (a new host starts its own). */
	public void shutdown() {
		scheduler.shutdownNow();
	}

	private static void run(JiraServiceContainer container) {
		try {
			container.run();
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "service " + container.getName() + " failed", t);
		}
	}
}
