/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * A REST module (rest path, version, packages): the @Path classes of its packages, served under
 * /rest/&lt;path&gt;/&lt;version&gt;/. A GET runs the @GET method whose class and method @Path
 * join to the request path, with its @QueryParam strings from the request, on a new instance
 * (built with constructor injection), and sends what it returns as its @Produces type.
 */
public class RestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final List<Class<?>> resources = new ArrayList<Class<?>>();

	public RestServlet(ClassLoader loader, List<String> packages) throws Exception {
		for (String pkg : packages) {
			String dir = pkg.replace('.', '/');
			for (URL url : Collections.list(loader.getResources(dir))) {
				List<String> names = new ArrayList<String>();
				if ("file".equals(url.getProtocol())) {
					File[] files = new File(URLDecoder.decode(url.getFile(), "UTF-8")).listFiles();
					for (File file : files == null ? new File[0] : files) {
						names.add(file.getName());
					}
				} else if ("jar".equals(url.getProtocol())) {
					Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith(dir + "/") && name.indexOf('/', dir.length() + 1) < 0) {
							names.add(name.substring(dir.length() + 1));
						}
					}
				}
				for (String name : names) {
					if (name.endsWith(".class")) {
						Class<?> type = loader.loadClass(pkg + "." + name.substring(0, name.length() - 6));
						if (type.isAnnotationPresent(Path.class)) {
							resources.add(type);
						}
					}
				}
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = normalize(request.getPathInfo());
		for (Class<?> type : resources) {
			for (Method method : type.getMethods()) {
				// Paths match only literally here, so Jersey's {name} path templates and
				// @PathParam are not served, and only @GET methods run; other parameters than
				// @QueryParam ones are passed as null.
				if (method.isAnnotationPresent(GET.class)
						&& path.equals(normalize(type.getAnnotation(Path.class).value() + "/" + (method.isAnnotationPresent(Path.class) ? method.getAnnotation(Path.class).value() : "")))) {
					invoke(type, method, request, response);
					return;
				}
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private static void invoke(Class<?> type, Method method, HttpServletRequest request, HttpServletResponse response) throws IOException {
		Object[] arguments = new Object[method.getParameterCount()];
		Annotation[][] annotations = method.getParameterAnnotations();
		for (int i = 0; i < arguments.length; i++) {
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof QueryParam) {
					arguments[i] = request.getParameter(((QueryParam) annotation).value());
				}
			}
		}
		Object result;
		try {
			result = method.invoke(Components.create(type), arguments);
		} catch (InvocationTargetException | IllegalAccessException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause));
			return;
		}
		Produces produces = method.getAnnotation(Produces.class);
		// The result is written with toString under the first @Produces type, not through Jersey's
		// message body writers, and any exception the method throws, a WebApplicationException
		// included, becomes a 500 here instead of the response Jersey would build from it.
		response.setContentType((produces == null ? "text/plain" : produces.value()[0]) + ";charset=utf-8");
		if (result != null) {
			response.getWriter().write(result.toString());
		}
	}

	private static String normalize(String path) {
		String joined = path == null ? "" : path.replaceAll("/+", "/");
		joined = joined.startsWith("/") ? joined : "/" + joined;
		return joined.length() > 1 && joined.endsWith("/") ? joined.substring(0, joined.length() - 1) : joined;
	}
}
