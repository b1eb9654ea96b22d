/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.plugin;

/** The plugin-info of a plugin descriptor: version and vendor. */
public class PluginInformation {
	private final String version;
	private final String vendorName;
	private final String vendorUrl;

	/**
	 * Immutable here; the library's class is filled through setters.
	 */
	public PluginInformation(String version, String vendorName, String vendorUrl) {
		this.version = version;
		this.vendorName = vendorName;
		this.vendorUrl = vendorUrl;
	}

	public String getVersion() {
		return version;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getVendorUrl() {
		return vendorUrl;
	}
}
