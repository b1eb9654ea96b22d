/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.license;

/** The host's licence. */
public interface JiraLicenseManager {
	LicenseDetails getLicense();
}
