/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util;

/** Whether issue changes made by this thread are indexed; the stand-in searches without an index. */
public final class ImportUtils {
	private static final ThreadLocal<Boolean> INDEX_ISSUES = new ThreadLocal<Boolean>();

	private ImportUtils() {
	}

	public static boolean isIndexIssues() {
		return Boolean.TRUE.equals(INDEX_ISSUES.get());
	}

	public static void setIndexIssues(boolean index) {
		INDEX_ISSUES.set(Boolean.valueOf(index));
	}
}
