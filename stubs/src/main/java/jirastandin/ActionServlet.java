/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

/**
 * Webwork actions at /secure/Alias.jspa and /secure/Alias!command.jspa: the request parameters are
 * set as properties, the command is run, and the view that the plugin names for the result is
 * rendered with the action in its context.
 * A command that returns nothing (void) renders no view.
 */
public class ActionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final Map<String, Element> actions = new HashMap<String, Element>();

	public ActionServlet(PluginDescriptor plugin) {
		for (PluginDescriptor.Module module : plugin.modules("webwork1")) {
			for (Element group : PluginDescriptor.elements(module.element)) {
				for (Element action : PluginDescriptor.elements(group)) {
					actions.put(action.getAttribute("alias"), action);
				}
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		if (!path.endsWith(".jspa")) {
			response.sendError(404);
			return;
		}
		path = path.substring(0, path.length() - ".jspa".length());
		int bang = path.indexOf('!');
		String alias = bang < 0 ? path : path.substring(0, bang);
		Element definition = actions.get(alias);
		if (definition == null) {
			response.sendError(404, "no action " + alias);
			return;
		}
		try {
			// Only the name and alias attributes of an action element are read, so roles-required
			// and similar settings add no login or admin check before the action runs, unlike
			// Jira.
			Class<?> type = getClass().getClassLoader().loadClass(definition.getAttribute("name"));
			// The context is set before the action is built: JiraWebActionSupport takes the request
			// in its constructor.
			ActionContext.setContext(new ActionContext());
			ServletActionContext.setRequest(request);
			ServletActionContext.setResponse(response);
			ActionContext.setParameters(request.getParameterMap());
			ActionContext.setName(alias);
			Action action = (Action) Components.create(type);
			setProperties(action, request);
			if (bang >= 0 && action instanceof CommandDriven) {
				((CommandDriven) action).setCommand(path.substring(bang + 1));
			}
			String result = action.execute();
			if (response.isCommitted() || result == null || Action.NONE.equals(result)) {
				return;
			}
			String view = null;
			for (Element v : PluginDescriptor.elements(definition)) {
				if (v.getAttribute("name").equals(result)) {
					view = v.getTextContent().trim();
				}
			}
			response.setContentType("text/html;charset=utf-8");
			if (view == null) {
				response.getWriter().println("<html><body><p>" + alias + ": " + result + "</p></body></html>");
				return;
			}
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("action", action);
			context.put("req", request);
			Components.get(TemplateRenderer.class).render(view, context, response.getWriter());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			ActionContext.setContext(null);
		}
	}

	/** Sets each request parameter through the action's setter of that name, converting the text. */
	static void setProperties(Object target, HttpServletRequest request) {
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			String name = parameter.getKey();
			if (name.isEmpty()) {
				continue;
			}
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method m : target.getClass().getMethods()) {
				if (m.getName().equals(setter) && m.getParameterCount() == 1) {
					try {
						m.invoke(target, convert(m.getParameterTypes()[0], parameter.getValue()));
					} catch (Exception e) {
						// a value that does not convert leaves the property as it was
					}
					break;
				}
			}
		}
	}

	private static Object convert(Class<?> type, String[] values) {
		String value = values.length == 0 ? null : values[0];
		if (type == String[].class) {
			return values;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value));
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value.trim());
		}
		return value;
	}
}
