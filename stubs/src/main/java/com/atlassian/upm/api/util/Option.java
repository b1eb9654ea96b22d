/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.upm.api.util;

/** A value that may be absent. */
public final class Option<T> {
	private static final Option<?> NONE = new Option<Object>(null);
	private final T value;

	private Option(T value) {
		this.value = value;
	}

	public static <T> Option<T> some(T value) {
		if (value == null) {
			throw new IllegalArgumentException("value");
		}
		return new Option<T>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> none() {
		return (Option<T>) NONE;
	}

	public static <T> Option<T> option(T value) {
		return value == null ? Option.<T>none() : some(value);
	}

	public boolean isDefined() {
		return value != null;
	}

	public T get() {
		if (value == null) {
			throw new java.util.NoSuchElementException("none");
		}
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "none()" : "some(" + value + ")";
	}
}
