/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package org.ofbiz.core.entity.util;

import java.net.URL;

/** Finds a resource through the thread's class loader, then through the caller's. */
public final class ClassLoaderUtils {

	private ClassLoaderUtils() {
	}

	public static URL getResource(String name, Class<?> caller) {
		String path = name.startsWith("/") ? name.substring(1) : name;
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		URL url = context == null ? null : context.getResource(path);
		if (url == null && caller.getClassLoader() != null) {
			url = caller.getClassLoader().getResource(path);
		}
		if (url == null) {
			url = caller.getResource(name.startsWith("/") ? name : "/" + name);
		}
		return url;
	}
}
