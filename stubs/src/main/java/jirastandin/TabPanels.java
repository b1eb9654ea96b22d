/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.plugin.web.Condition;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * The plugin's issue-tabpanel and project-tabpanel modules, built with constructor injection and
 * given their descriptors. The issue page lists the tab panels whose conditions hold and whose
 * showPanel is true, and shows the one that ?page=pluginKey:moduleKey picks (else the first); the
 * project page /browse/PKEY?selectedTab=pluginKey:moduleKey lists the project tab panels shown for
 * the project and shows that one (a tab not shown leaves the plain project page).
 */
public final class TabPanels {
	private static final Logger LOG = Logger.getLogger(TabPanels.class.getName());

	private TabPanels() {
	}

	/** A built panel: its complete key, label, module element (for conditions) and instance. */
	private static final class Tab<T> {
		final String key;
		final String label;
		final Element element;
		final T panel;

		Tab(String key, String label, Element element, T panel) {
			this.key = key;
			this.label = label;
			this.element = element;
			this.panel = panel;
		}
	}

	/** Builds the modules and adds the issue page section and the project page. */
	public static void add(ClassLoader loader, PluginDescriptor plugin) {
		final List<Tab<AbstractIssueTabPanel>> issueTabs = new ArrayList<Tab<AbstractIssueTabPanel>>();
		for (PluginDescriptor.Module module : plugin.modules("issue-tabpanel")) {
			try {
				AbstractIssueTabPanel panel = (AbstractIssueTabPanel) Components.create(loader.loadClass(module.className));
				PlatformHost.TabPanelDescriptor descriptor = (PlatformHost.TabPanelDescriptor) PlatformHost.issueTabPanelDescriptor(plugin, module);
				panel.init(descriptor);
				issueTabs.add(new Tab<AbstractIssueTabPanel>(descriptor.getCompleteKey(), descriptor.getLabel(), module.element, panel));
			} catch (Throwable t) {
				LOG.log(Level.WARNING, "issue tab panel " + module.key + " skipped", t);
			}
		}
		final List<Tab<AbstractProjectTabPanel>> projectTabs = new ArrayList<Tab<AbstractProjectTabPanel>>();
		for (final PluginDescriptor.Module module : plugin.modules("project-tabpanel")) {
			try {
				AbstractProjectTabPanel panel = (AbstractProjectTabPanel) Components.create(loader.loadClass(module.className));
				panel.init(new ProjectTabPanelModuleDescriptor() {
					@SuppressWarnings({ "rawtypes", "unchecked" })
					public String getHtml(String resourceName, Map params) {
						return PlatformHost.render(module, resourceName, params);
					}
				});
				PlatformHost.TabPanelDescriptor labels = (PlatformHost.TabPanelDescriptor) PlatformHost.issueTabPanelDescriptor(plugin, module);
				projectTabs.add(new Tab<AbstractProjectTabPanel>(labels.getCompleteKey(), labels.getLabel(), module.element, panel));
			} catch (Throwable t) {
				LOG.log(Level.WARNING, "project tab panel " + module.key + " skipped", t);
			}
		}
		FieldHost.addIssuePanel(new IssuePages.IssuePanel() {
			public void render(Issue issue, HttpServletRequest request, Writer body) throws Exception {
				renderIssueTabs(issueTabs, loader, issue, request, body);
			}
		});
		FieldHost.addProjectPage(new IssuePages.ProjectPage() {
			public boolean render(Project project, HttpServletRequest request, HttpServletResponse response) throws Exception {
				return renderProjectTab(projectTabs, loader, project, request, response);
			}
		});
	}

	private static void renderIssueTabs(List<Tab<AbstractIssueTabPanel>> tabs, ClassLoader loader, Issue issue, HttpServletRequest request,
			Writer body) throws Exception {
		User user = Store.currentUser();
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("issue", issue);
		context.put("request", request);
		context.put("project", issue.getProjectObject());
		if (user != null) {
			context.put("user", user);
		}
		List<Tab<AbstractIssueTabPanel>> shown = new ArrayList<Tab<AbstractIssueTabPanel>>();
		for (Tab<AbstractIssueTabPanel> tab : tabs) {
			if (conditionsHold(tab.element, loader, context) && tab.panel.showPanel(issue, user)) {
				shown.add(tab);
			}
		}
		if (shown.isEmpty()) {
			return;
		}
		Tab<AbstractIssueTabPanel> selected = shown.get(0);
		for (Tab<AbstractIssueTabPanel> tab : shown) {
			if (tab.key.equals(request.getParameter("page"))) {
				selected = tab;
			}
		}
		PrintWriter out = new PrintWriter(body);
		out.println("<ul id=\"issue-tabs\">");
		for (Tab<AbstractIssueTabPanel> tab : shown) {
			out.println("<li data-id=\"" + IssuePages.h(tab(tab.key)) + "\"" + (tab == selected ? " class=\"active\"" : "") + "><a id=\""
					+ IssuePages.h(tab(tab.key)) + "\" href=\"" + request.getContextPath() + "/browse/" + IssuePages.h(issue.getKey()) + "?page="
					+ IssuePages.h(tab.key) + "\">" + IssuePages.h(tab.label) + "</a></li>");
		}
		out.println("</ul>");
		out.println("<div class=\"issue-tab-panel\" data-id=\"" + IssuePages.h(tab(selected.key)) + "\">");
		for (Object action : selected.panel.getActions(issue, user)) {
			out.println(((AbstractIssueAction) action).getHtml());
		}
		out.println("</div>");
		out.flush();
	}

	private static boolean renderProjectTab(List<Tab<AbstractProjectTabPanel>> tabs, ClassLoader loader, final Project project,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String selectedTab = request.getParameter("selectedTab");
		BrowseContext context = new BrowseContext() {
			public Project getProject() {
				return project;
			}
		};
		Map<String, Object> conditionContext = new HashMap<String, Object>();
		conditionContext.put("project", project);
		conditionContext.put("request", request);
		List<Tab<AbstractProjectTabPanel>> shown = new ArrayList<Tab<AbstractProjectTabPanel>>();
		Tab<AbstractProjectTabPanel> selected = null;
		for (Tab<AbstractProjectTabPanel> tab : tabs) {
			if (conditionsHold(tab.element, loader, conditionContext) && tab.panel.showPanel(context)) {
				shown.add(tab);
				selected = tab.key.equals(selectedTab) ? tab : selected;
			}
		}
		if (selected == null) {
			return false;
		}
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		out.println("<html><head><title>" + IssuePages.h(project.getName() + ": " + selected.label) + "</title></head><body>");
		out.println("<h1>" + IssuePages.h(project.getName()) + " (" + IssuePages.h(project.getKey()) + ")</h1>");
		out.println("<ul id=\"project-tabs\">");
		for (Tab<AbstractProjectTabPanel> tab : shown) {
			out.println("<li" + (tab == selected ? " class=\"active\"" : "") + "><a id=\"" + IssuePages.h(tab(tab.key)) + "-panel\" href=\""
					+ request.getContextPath() + "/browse/" + IssuePages.h(project.getKey()) + "?selectedTab=" + IssuePages.h(tab.key) + "\">"
					+ IssuePages.h(tab.label) + "</a></li>");
		}
		out.println("</ul>");
		out.println("<div class=\"project-tab-panel\" data-id=\"" + IssuePages.h(tab(selected.key)) + "\">");
		out.println(selected.panel.getHtml(context));
		out.println("</div></body></html>");
		return true;
	}

	private static String tab(String completeKey) {
		return completeKey.substring(completeKey.indexOf(':') + 1);
	}

	/**
	 * The module's condition and conditions elements, all of which must hold: a condition builds
	 * its class, inits it with its param elements and asks it (invert="true" negates); conditions
	 * combines its children with type AND (the default) or OR.
	 */
	private static boolean conditionsHold(Element parent, ClassLoader loader, Map<String, Object> context) throws Exception {
		for (Element e : PluginDescriptor.elements(parent)) {
			if ((e.getTagName().equals("condition") || e.getTagName().equals("conditions")) && !holds(e, loader, context)) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean holds(Element element, ClassLoader loader, Map<String, Object> context) throws Exception {
		boolean result;
		if (element.getTagName().equals("conditions")) {
			boolean or = "OR".equalsIgnoreCase(element.getAttribute("type"));
			result = !or;
			for (Element child : PluginDescriptor.elements(element)) {
				boolean holds = holds(child, loader, context);
				result = or ? result || holds : result && holds;
			}
		} else {
			Condition condition = (Condition) Components.create(loader.loadClass(element.getAttribute("class")));
			Map params = new HashMap();
			for (Element param : PluginDescriptor.elements(element)) {
				if (param.getTagName().equals("param")) {
					params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
				}
			}
			condition.init(params);
			result = condition.shouldDisplay(context);
		}
		return "true".equalsIgnoreCase(element.getAttribute("invert")) ? !result : result;
	}
}
