/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** A plugin licence as the app store reports it. */
public interface PluginLicense {
	Option<LicenseError> getError();

	String getPluginName();

	/** The licence format version. */
	Option<Integer> getLicenseVersion();
}
