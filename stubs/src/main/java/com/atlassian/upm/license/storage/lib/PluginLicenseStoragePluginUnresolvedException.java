/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.upm.license.storage.lib;

/** Thrown when the licence storage cannot be reached. */
public class PluginLicenseStoragePluginUnresolvedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PluginLicenseStoragePluginUnresolvedException(String message) {
		super(message);
	}
}
