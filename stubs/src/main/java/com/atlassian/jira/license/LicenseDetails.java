/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.license;

/** The host's own licence (Jira's, not a plugin's). */
public interface LicenseDetails {
	boolean isCommercial();

	boolean isCommunity();

	boolean isDemonstration();

	boolean isDeveloper();

	boolean isNonProfit();

	boolean isOpenSource();

	boolean isPersonalLicense();

	boolean isStarter();

	boolean isEvaluation();

	/** The number of users the licence allows; -1 for unlimited. */
	int getMaximumNumberOfUsers();
}
