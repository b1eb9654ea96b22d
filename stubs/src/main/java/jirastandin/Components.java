/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's component registry: a type to instance map behind ComponentManager and
 * ComponentAccessor, and the constructor injection that builds plugin modules from it.
 */
public final class Components {
	private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<Class<?>, Object>();

	private Components() {
	}

	public static <T> void register(Class<T> type, T instance) {
		COMPONENTS.put(type, instance);
	}

	public static void clear() {
		COMPONENTS.clear();
	}

	/** The component of this type, or one assignable to it; null when there is none. */
	public static <T> T get(Class<T> type) {
		Object found = COMPONENTS.get(type);
		if (found == null) {
			for (Object candidate : COMPONENTS.values()) {
				if (type.isInstance(candidate)) {
					found = candidate;
					break;
				}
			}
		}
		return type.cast(found);
	}

	/**
	 * Builds an object with its widest public constructor: each parameter is the first given object
	 * of its type, else the registry's component of that type.
	 */
	public static <T> T create(Class<T> type, Object... given) {
		Constructor<?> widest = null;
		for (Constructor<?> c : type.getConstructors()) {
			if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
				widest = c;
			}
		}
		if (widest == null) {
			throw new IllegalArgumentException(type + " has no public constructor");
		}
		List<Object> left = new ArrayList<Object>(given == null ? new ArrayList<Object>() : Arrays.asList(given));
		Class<?>[] parameterTypes = widest.getParameterTypes();
		Object[] arguments = new Object[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			Class<?> wanted = MethodType.methodType(parameterTypes[i]).wrap().returnType();
			for (int g = 0; g < left.size() && arguments[i] == null; g++) {
				if (wanted.isInstance(left.get(g))) {
					arguments[i] = left.remove(g);
				}
			}
			if (arguments[i] == null) {
				arguments[i] = get(parameterTypes[i]);
			}
			if (arguments[i] == null) {
				throw new IllegalStateException("no argument or component of " + parameterTypes[i].getName() + " for " + type.getName());
			}
		}
		try {
			return type.cast(widest.newInstance(arguments));
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("cannot build " + type.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot build " + type.getName(), e);
		}
	}
}
